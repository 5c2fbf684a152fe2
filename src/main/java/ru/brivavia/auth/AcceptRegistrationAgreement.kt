package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class AcceptRegistrationAgreement(private val networkGateway: AuthNetworkGateway) : SingleUseCase<AuthState, AcceptRegistrationAgreement.Params>() {
    override fun execute(params: Params): Single<AuthState> {
        // The state says where registration goes on: to the sign-up form or to an existing user.
        return networkGateway.acceptRegistrationAgreement(params.phoneNumber, params.url)
    }

    class Params(val phoneNumber: String, val url: String)
}
