/*
 * Deletes the publication postId through the network gateway; the Completable finishes or fails
 * along with that call.
 */
package ru.brivavia.publications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class DeletePublication(private val networkGateway: PublicationsNetworkGateway) : CompletableUseCase<DeletePublication.Params>() {

    class Params(val postId: Long)

    override fun execute(params: Params): Completable = networkGateway.deletePublication(params.postId)
}
