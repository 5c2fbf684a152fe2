/*
 * Loads one post by id through the gateway's plain-text single-post request; it differs from
 * GetPublication only in the gateway method it calls, and a null comments mode becomes a null
 * argument.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPublicationWithPlainText(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<Post, GetPublicationWithPlainText.Params>() {

    override fun execute(params: Params): Single<Post> {
        return networkGateway.getPublicationWithPlainText(
                params.postId,
                params.commentsMode?.mode
        )
    }

    class Params(
            val postId: Long,
            val commentsMode: Publication.CommentsMode?
    )

}
