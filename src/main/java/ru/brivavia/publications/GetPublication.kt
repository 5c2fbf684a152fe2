/*
 * Loads one post by id through the network gateway; the optional comments mode is reduced to its
 * mode value, so a null mode sends null to the gateway.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPublication(private val networkGateway: PublicationsNetworkGateway)
    : SingleUseCase<Post, GetPublication.Params>() {

    override fun execute(params: Params): Single<Post> {
        return networkGateway.getPublication(
                params.postId,
                params.commentsMode?.mode
        )
    }

    class Params(
            val postId: Long,
            val commentsMode: Publication.CommentsMode?
    )

}
