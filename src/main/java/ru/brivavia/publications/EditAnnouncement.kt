/*
 * Sends a new title and text for announcement postId to the network gateway and returns the
 * gateway's Single of the updated Post.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Emits the announcement as the server stored it.
 */
class EditAnnouncement(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Post, EditAnnouncement.Params>() {

    class Params(val postId: Long, val text: String, val title: String)

    override fun execute(params: Params): Single<Post> =
        networkGateway.editAnnouncement(params.postId, params.text, params.title)
}
