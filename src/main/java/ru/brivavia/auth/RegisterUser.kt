package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class RegisterUser(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, RegisterUser.Params>() {
    override fun execute(params: Params): Single<AuthState> {
        // A successful sign-up asks for the SMS code next (AuthState.GetToken).
        return networkGateway.registerUser(params.url, params.phoneNumber, params.name, params.lastName,
                params.position, params.subdivision, params.policyAccepted, params.versionName)
    }

    /**
     * @param url the sign-up address the server gave with the "signup_user" step
     * @param policyAccepted null when the usage rules were not accepted on this device
     */
    class Params(val url: String,
                 val phoneNumber: String,
                 val name: String,
                 val lastName: String,
                 val position: String,
                 val subdivision: String,
                 val policyAccepted: Boolean?,
                 val versionName: String)
}
