/*
 * Use case that reposts a shared post into a group with text and optional assigned user ids,
 * handing every parameter straight to the gateway and completing when it completes.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class CreateRepostPublication(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<CreateRepostPublication.Params>() {
    class Params(val text: String, val sharedPostId: Long, val groupId: Long, val assignToUserIds: List<String>? = null)

    override fun execute(params: Params): Completable = networkGateway
        .createRepostPublication(
            params.text, params.sharedPostId, params.groupId, params.assignToUserIds
        )
}
