/*
 * Fetches a further page of comments from loadMoreUrl via the gateway and emits it as
 * Post.Comments.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetMoreComments(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<Post.Comments, GetMoreComments.Params>() {

    class Params(val loadMoreUrl: String)

    override fun execute(params: Params): Single<Post.Comments> = networkGateway.getMoreComments(params.loadMoreUrl)
}
