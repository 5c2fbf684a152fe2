/*
 * Implements the authentication gateway over AuthService, turning each flow into a chain of Rx
 * requests and writing the resulting URLs and tokens into the shared NetworkSettings. Login by
 * address and password resolves network info, trades a home code for a token, and stores base URL,
 * API URL and auth token; companion login writes supplied values directly. Phone login first
 * fetches a client-credentials limited token, then starts SMS login and maps the server's nextStep
 * string to an AuthState through proceedNextStep, which the phone, signup and agreement calls
 * share. Logout and removeAuthToken clear the stored settings.
 */
package ru.brivavia.data.auth

import android.net.Uri

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.auth.AuthNetworkGateway
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.UsageRules
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.AuthService
import ru.brivavia.device.DeviceUtils
import ru.brivavia.network.response.agreement.UsageRulesResponse
import ru.brivavia.network.response.auth.ConfirmLoginResponse
import ru.brivavia.network.response.auth.NetworkInfoResponse
import ru.brivavia.users.User

import timber.log.Timber

/**
 * Copies the agreement title, text and accept URL from the network response into the UsageRules
 * model returned by both agreement-text getters.
 */
fun UsageRulesResponse.toModel() = UsageRules(
    agreementTitle,
    agreementText,
    acceptUrl
)

class AuthNetworkApi(
        private val networkSettings: NetworkSettings,
        private val rxSchedulers: RxSchedulers
) : AuthNetworkGateway {
    // CLIENT_SECRET is sent with every token request here; the grant type picks between the
    // home-code exchange and the client-credentials limited token.
    private companion object {
        const val CLIENT_SECRET = "android"

        const val GRANT_TYPE_HOME = "home_authorization_code"
        const val GRANT_TYPE_CLIENT = "client_credentials"
    }

    // Created once when the object is built and used by every request method below.
    private var authService = RestApi.createService(AuthService::class.java)

    // Runs three steps in order: fetch network info for the address and login, request a home code
    // from that network's home URL with the password, then exchange the code and uid for a token.
    // Base and API URLs are saved once the home code succeeds, before the token request is made;
    // the auth token is saved when the token arrives. Emits the token's userId.
    override fun loginByLoginPassword(networkUrl: String, login: String, password: String): Single<Long> {
        return getNetworkInfo(networkUrl, login)
                .flatMap { response ->
                    val homeUrl = createHomeUrl(response)
                    // Read from the network info response here, but written to settings only after
                    // the home code request succeeds.
                    val base_url = response.network.getBase_url()
                    val api_url = response.network.getApi_url()
                    Timber.i("Home url " + homeUrl)
                    Timber.i("Base url: " + base_url)
                    Timber.i("Api url: " + api_url)
                    RestApi
                            .prepareRequest(authService.getHomeCode(homeUrl, login, password))
                            .doOnSuccess { response ->
                                networkSettings.baseUrl = base_url
                                networkSettings.apiUrl = api_url
                            }
                }
                .flatMap {
                    val code = it.code
                    val uid = it.uid
                    RestApi
                            .prepareRequest(authService.getTokenByHomeCode(code, uid, GRANT_TYPE_HOME, CLIENT_SECRET))
                }
                .doOnSuccess {
                    networkSettings.authToken = it.token.accessToken
                }
                .doOnError {
                    networkSettings.baseUrl = null
                    networkSettings.apiUrl = null
                }
                .map {
                    return@map it.token.userId
                }
    }

    // Forces https and trims surplus trailing slashes
    private fun correctUrl(url: String): String {
        var baseUrl = url.replace("http://", "https://")
        if (baseUrl.endsWith("///")) {
            baseUrl = baseUrl.removeSuffix("//")
        } else if (baseUrl.endsWith("//")) {
            baseUrl = baseUrl.removeSuffix("/")
        }
        return baseUrl
    }

    // Installs credentials obtained elsewhere without any request: the work runs inside
    // fromCallable, so nothing changes until the Single is subscribed. The network URL and
    // optional API URL pass through correctUrl; a null apiUrl leaves the stored API URL untouched,
    // and the limited token is cleared while the auth token is set.
    override fun loginByCompanion(networkUrl: String, apiUrl: String?, user: User, token: String): Single<AuthState> {
        return Single.fromCallable {
            networkSettings.let {
                it.baseUrl = correctUrl(networkUrl)
                apiUrl?.apply {
                    it.apiUrl = correctUrl(this)
                }
                it.authToken = token
                it.limitedToken = null
                AuthState.LoginViaCompanion()
            }
        }
    }

    internal fun createHomeUrl(it: NetworkInfoResponse) = "${it.network.home_url}/api/v2/oauth/homecode"


    // Builds the info URL on the computation scheduler and then moves to io, so the network info
    // request inside flatMap is subscribed on an io thread.
    private fun getNetworkInfo(networkUrl: String, login: String) =
            Single
                    .fromCallable {
                        Timber.i("networkUrl: " + networkUrl)

                        constructNetworkInfoUrl(networkUrl)
                    }
                    .subscribeOn(rxSchedulers.computation)
                    .observeOn(rxSchedulers.io)
                    .flatMap {
                        val networkUrl = it
                        Timber.i("NetworkUrl: " + it)
                        RestApi
                                .prepareRequest(
                                        authService.getNetworkInfo(networkUrl, login)
                                )
                    }


    private fun constructNetworkInfoUrl(baseUrl: String): String {
        val uri = Uri.parse(baseUrl)
        val scheme = uri.scheme ?: "https"

        return Uri
                .Builder()
                .scheme(scheme)
                .path(uri.schemeSpecificPart)
                .appendEncodedPath("/api/v2/network")
                .build()
                .toString()
    }

    // Translates the server's nextStep string into the AuthState the caller acts on, forwarding
    // the phone number, response URLs, confirmId and policyAccepted where a state takes them. Any
    // value not listed falls through to LoginViaEmail; for example get_token yields
    // GetToken(response.url, response.confirmId).
    internal fun proceedNextStep(response: ConfirmLoginResponse, phoneNumber: String, policyAccepted: Boolean?): AuthState {
        return when (response.nextStep) {
            "show_registration_message" ->
                AuthState.ShowNotRegisteredText()
            "accept_policy" ->
                AuthState.GoToAcceptPolicy(phoneNumber, response.url)
            "signup_ext_user" ->
                AuthState.SkipRegistration(phoneNumber, response.url, policyAccepted)
            "chose_company" ->
                AuthState.ChoseCompany(phoneNumber)
            "create_company" ->
                AuthState.CreateCompany(phoneNumber, response.url)

            "start_login_user" ->
                AuthState.LoginViaSms(response.url, response.getNewAppTokenUrl)
            "goto_browser" ->
                AuthState.GoToBrowser(response.url)
            "get_token" ->
                AuthState.GetToken(response.url, response.confirmId)
            "signup_user" ->
                AuthState.RegisterUser(phoneNumber, response.url)
            else ->
                AuthState.LoginViaEmail()
        }
    }


    // Each call starts by fetching a limited token from the default token endpoint, which
    // getTempToken stores in settings, and only then begins SMS login with the phone, optional
    // company host and device details.
    override fun startLoginByPhone(phoneNumber: String, policyAccepted: Boolean?,
                                   companyNetwork: CompanyNetwork?,
                                   versionName: String): Single<AuthState> {
        return getTempToken(null)
                .flatMap {
                    startLoginBySMS(phoneNumber, companyNetwork?.hostWithSubHost, versionName)
                }
                .flatMap { response ->
                    if (response.nextStep == "start_login_user" && response.getNewAppToken) {
                        // The server asked for a fresh app token: fetch it from getNewAppTokenUrl,
                        // repeat the SMS start at the URL the server returned, and map that second
                        // response instead of the first.
                        return@flatMap getTempToken(response.getNewAppTokenUrl)
                                .flatMap {
                                    startLoginBySMS(response.url, phoneNumber, companyNetwork?.hostWithSubHost, versionName)
                                }
                                .map {
                                    proceedNextStep(it, phoneNumber, policyAccepted)
                                }
                    } else if (response.nextStep == "signup_ext_user") {
                        // External-user signup is sent straight away and its reply is mapped,
                        // instead of returning the SkipRegistration state to the caller.
                        signupExistingUserProcessed(response.url, phoneNumber, policyAccepted, versionName)
                    } else {
                        // Every other step is mapped directly; fromCallable defers the mapping
                        // until subscription.
                        return@flatMap Single.fromCallable {
                            proceedNextStep(response, phoneNumber, policyAccepted)
                        }
                    }
                }
    }

    // Wraps signupExistingUser and converts its reply into the next AuthState with the same
    // policyAccepted value.
    override fun signupExistingUserProcessed(url: String, phoneNumber: String, policyAccepted: Boolean?, versionName: String): Single<AuthState> {
        return signupExistingUser(url, phoneNumber, policyAccepted, versionName)
                .map {
                    proceedNextStep(it, phoneNumber, policyAccepted)
                }
    }

    private fun signupExistingUser(url: String, phoneNumber: String, policyAccepted: Boolean?, versionName: String): Single<ConfirmLoginResponse> =
        RestApi
                .prepareRequest(
                        authService.signupExistingUser(url, phoneNumber, DeviceUtils.getIPAddress(true),
                                DeviceUtils.getPhoneModelAndVersion(versionName), policyAccepted)
                )
                .subscribeOn(rxSchedulers.io)


    // A null url uses the service's default token endpoint, otherwise the given URL; both request
    // a client-credentials token. Only the access token string is emitted, and it is stored as the
    // limited token, not as the auth token.
    internal fun getTempToken(url: String?): Single<String> {
        return RestApi
                .prepareRequest(
                        if (url != null)
                            authService.getToken(url, GRANT_TYPE_CLIENT, CLIENT_SECRET)
                        else
                            authService.getToken(GRANT_TYPE_CLIENT, CLIENT_SECRET))
                .map {
                    it.token.accessToken
                }
                .doOnSuccess {
                    networkSettings.limitedToken = it
                }
                .subscribeOn(rxSchedulers.io)
    }


    // Starts SMS login at the service's default endpoint; the overload below targets a URL
    // returned by the server. Both send the device IP address and the model string built with
    // versionName.
    private fun startLoginBySMS(phoneNumber: String, companyHost: String?, versionName: String): Single<ConfirmLoginResponse>  =
        RestApi
                .prepareRequest(
                        authService.startLoginBySMS(phoneNumber, companyHost, DeviceUtils.getIPAddress(true),
                                DeviceUtils.getPhoneModelAndVersion(versionName))
                )
                .subscribeOn(rxSchedulers.io)


    internal fun startLoginBySMS(url: String, phoneNumber: String, companyHost: String?, versionName: String): Single<ConfirmLoginResponse> =
        RestApi
                .prepareRequest(
                        authService.startLoginBySMS(url, phoneNumber, companyHost, DeviceUtils.getIPAddress(true),
                                DeviceUtils.getPhoneModelAndVersion(versionName))
                )
                .subscribeOn(rxSchedulers.io)


    // Sends the registration form together with device details and policyAccepted, then maps the
    // reply to the next AuthState.
    override fun registerUser(url: String, phoneNumber: String, name: String, surname: String, position: String, subdivision: String, policyAccepted: Boolean?, versionName: String): Single<AuthState> {
        return RestApi
                .prepareRequest(authService.signUpBySms(url, phoneNumber, name, surname, position, subdivision,
                        DeviceUtils.getIPAddress(true),
                        DeviceUtils.getPhoneModelAndVersion(versionName), policyAccepted)
                )
                .map {
                    proceedNextStep(it, phoneNumber, policyAccepted)
                }
                .subscribeOn(rxSchedulers.io)
    }


    // Exchanges the SMS code for a full token; the token response carries the auth token plus base
    // and API URLs, which replace the stored ones before the userId is emitted.
    override fun completeLoginByPhone(url: String, confirmationId: String, smsCode: String) =
        RestApi
                .prepareRequest(
                        authService.getTokenBySms(url, CLIENT_SECRET, confirmationId, smsCode))
                .subscribeOn(rxSchedulers.io)
                .doOnSuccess {
                    it.token.apply {
                        networkSettings.authToken = accessToken
                        Timber.i("Writing baseurl:  " + this.baseUrl)
                        networkSettings.baseUrl = baseUrl
                        networkSettings.apiUrl = apiUrl

                    }
                }
                .map { it.token.userId }


    // Reduces each company entry to its title and URL; an empty list from the server yields an
    // empty list.
    override fun getCompanies(phoneNumber: String): Single<List<CompanyNetwork>> = RestApi
            .prepareRequest(authService.getCompanies(phoneNumber))
            .map {
                it.companies.map { company ->
                    CompanyNetwork(company.title, company.url)
                }
            }
            .subscribeOn(rxSchedulers.io)

    // doAfterTerminate clears all four settings after the logout request finishes, whether it
    // succeeded or failed, so the local session ends even when the server call errors; the error
    // itself still reaches the Completable.
    override fun logout() = Completable.fromSingle(
            RestApi
                    .prepareRequest(authService.logout())
                    .doAfterTerminate {
                        networkSettings.let {
                            it.baseUrl = null
                            it.apiUrl = null
                            it.authToken = null
                            it.limitedToken = null
                        }
                    }
                    .subscribeOn(rxSchedulers.io)
    )

    // Drops both URLs and the auth token but keeps the limited token, unlike logout.
    override fun removeAuthToken() {
        networkSettings.apiUrl = null
        networkSettings.baseUrl = null
        networkSettings.authToken = null
    }

    // Maps the reply with policyAccepted fixed to true, since this request is the acceptance
    // itself.
    override fun acceptRegistrationAgreement(phoneNumber: String, url: String) =
            RestApi
                    .prepareRequest(authService.acceptRegistrationUsageRules(url, phoneNumber))
                    .map {
                        proceedNextStep(it, phoneNumber, true)
                    }
                    .subscribeOn(rxSchedulers.io)


    // The response body is discarded; only success or error reaches the caller.
    override fun acceptUpdatedAgreement(): Completable {
        return Completable.fromSingle(
                RestApi
                        .prepareRequest(authService.acceptUsageRules())
                        .subscribeOn(rxSchedulers.io))
    }

    override fun getUpdatedAgreementText(): Single<UsageRules> =
            RestApi
                    .prepareRequest(authService.getUpdatedUsageRules())
                    .map { it.toModel() }
                    .subscribeOn(rxSchedulers.io)


    override fun getRegistrationAgreementText(url: String): Single<UsageRules> =
            RestApi
                    .prepareRequest(authService.getUsageRules(url))
                    .map { it.toModel() }
                    .subscribeOn(rxSchedulers.io)


    // The address is turned into the restore-password endpoint by formatNetworkUrl before the
    // request.
    override fun restorePassword(url: String, email: String): Completable =
        Completable.fromSingle(
                RestApi
                        .prepareRequest(authService.restorePassword(formatNetworkUrl(url), email))
                        .subscribeOn(rxSchedulers.io)
        )

    private fun formatNetworkUrl(networkUrl: String): String {
        var uri = Uri.parse(networkUrl)
        if (uri.pathSegments.size < 1) {
            uri = Uri.withAppendedPath(uri, "net_home/")
        }
        val builder = Uri.withAppendedPath(uri, "api/v2/registration/restore_password")
        return builder.toString()
    }

    // Starts phone confirmation and emits only the confirmationId, which completeConfirmPhone
    // later sends with the received code.
    override fun startConfirmPhone(phoneNumber: String, versionName: String): Single<String> = RestApi
            .prepareRequest(authService.startConfirmPhone(phoneNumber, DeviceUtils.getIPAddress(true),
                    DeviceUtils.getPhoneModelAndVersion(versionName)))
            .subscribeOn(rxSchedulers.io)
            .map {
                it.confirmationId
            }


    // Sends the confirmation id with the code; the response body is ignored.
    override fun completeConfirmPhone(confirmId: String, code: String): Completable {
        return Completable.fromSingle(
                RestApi
                        .prepareRequest(
                                authService.completeConfirmPhone(confirmId, code)
                        ).subscribeOn(rxSchedulers.io)
        )
    }

}
