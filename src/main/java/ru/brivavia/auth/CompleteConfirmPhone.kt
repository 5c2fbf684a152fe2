/*
 * Second step of phone confirmation: sends the confirmation id from StartConfirmPhone together
 * with the SMS code, and completes or fails as the gateway's Completable does.
 */
package ru.brivavia.auth

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class CompleteConfirmPhone(private val networkGateway: AuthNetworkGateway) : CompletableUseCase<CompleteConfirmPhone.Params>() {
    override fun execute(params: Params): Completable =
        networkGateway.completeConfirmPhone(params.confirmationId, params.code)

    /**
     * @param confirmationId the id StartConfirmPhone returned
     */
    class Params(val confirmationId: String, val code: String)
}
