/*
 * Declares the network calls behind phone, password and companion login, registration, phone
 * confirmation, usage agreements and logout, each returning an RxJava type except removeAuthToken.
 * Calls that steer the sign-in flow emit an AuthState naming the caller's next step, while
 * completeLoginByPhone and loginByLoginPassword emit a Long.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.users.User

interface AuthNetworkGateway {
    /**
     * policyAccepted and companyNetwork are nullable, and getCompanies yields CompanyNetwork
     * values for a phone number.
     */
    fun startLoginByPhone(phoneNumber: String, policyAccepted: Boolean?, companyNetwork: CompanyNetwork?, versionName: String): Single<AuthState>

    fun completeLoginByPhone(url: String, confirmationId: String, smsCode: String): Single<Long>

    fun getCompanies(phoneNumber: String): Single<List<CompanyNetwork>>

    fun loginByLoginPassword(networkUrl: String, login: String, password: String): Single<Long>

    fun restorePassword(url: String, email: String): Completable

    fun loginByCompanion(networkUrl: String, apiUrl: String?, user: User, token: String): Single<AuthState>

    fun registerUser(url: String, phoneNumber: String, name: String, surname: String, position: String, subdivision: String, policyAccepted: Boolean?, versionName: String): Single<AuthState>

    fun startConfirmPhone(phoneNumber: String, versionName: String): Single<String>

    fun completeConfirmPhone(confirmId: String, code: String): Completable

    fun acceptRegistrationAgreement(phoneNumber: String, url: String): Single<AuthState>

    fun getRegistrationAgreementText(url: String): Single<UsageRules>

    fun getUpdatedAgreementText(): Single<UsageRules>

    fun acceptUpdatedAgreement(): Completable

    fun signupExistingUserProcessed(url: String, phoneNumber: String, policyAccepted: Boolean?, versionName: String): Single<AuthState>

    fun logout(): Completable

    /**
     * Returns nothing and no Rx type, so it acts when called rather than on subscription.
     */
    fun removeAuthToken()
}
