package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Sends a confirmation code by SMS; emits the confirmation id that CompleteConfirmPhone needs.
 */
class StartConfirmPhone(private val networkGateway: AuthNetworkGateway) : SingleUseCase<String, StartConfirmPhone.Params>() {
    override fun execute(params: Params): Single<String> =
        networkGateway.startConfirmPhone(params.phoneNumber, params.versionName)

    class Params(val phoneNumber: String, val versionName: String)
}
