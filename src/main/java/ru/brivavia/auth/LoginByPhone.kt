/*
 * Starts a phone-number login by passing all Params fields, in declaration order, to the gateway
 * and returning its AuthState unchanged.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class LoginByPhone(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, LoginByPhone.Params>() {

    override fun execute(params: Params): Single<AuthState> {
        return networkGateway.startLoginByPhone(
                params.phone,
                params.policyAccepted,
                params.companyNetwork,
                params.versionName,
        )
    }

    /**
     * policyAccepted may be null, and companyNetwork defaults to null.
     */
    class Params(val phone: String,
                 val policyAccepted: Boolean?,
                 val companyNetwork: CompanyNetwork? = null,
                 val versionName: String
                 )
}
