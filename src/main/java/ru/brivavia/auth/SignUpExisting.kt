package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Joins a user who already exists elsewhere to the company at url ("signup_ext_user" step).
 */
class SignUpExisting(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, SignUpExisting.Params>() {
    override fun execute(params: Params): Single<AuthState> =
        networkGateway.signupExistingUserProcessed(params.url, params.phoneNumber, params.policyAccepted, params.versionName)

    class Params(val phoneNumber: String,
                 val policyAccepted: Boolean?,
                 val url: String,
                 val versionName: String)
}
