/*
 * Replaces publication postId's text through the network gateway; unlike EditAnnouncement, no
 * title is sent.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Emits the post as the server stored it.
 */
class EditPublication(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Post, EditPublication.Params>() {

    class Params(val postId: Long, val text: String)

    override fun execute(params: Params): Single<Post> = networkGateway.editPublication(params.postId, params.text)
}
