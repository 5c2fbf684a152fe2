/*
 * Gives badge badgeId to the users in userIds with an accompanying text by calling the gateway's
 * createBadgePublication; completes or fails together with that call.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class CreateBadgePublicationUseCase(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<CreateBadgePublicationUseCase.Params>() {

    class Params(val badgeId: Long, val text: String, val userIds: List<String>)

    override fun execute(params: Params): Completable =
        networkGateway.createBadgePublication(params.badgeId, params.text, params.userIds)
}
