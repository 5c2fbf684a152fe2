/*
 * Fetches posts from followed accounts one page at a time: with no loadMoreUrl the gateway loads
 * the first page, otherwise the URL overload of the same gateway method loads the page at that
 * URL.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetMyFollowingPublications(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, GetMyFollowingPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        val loadMoreUrl = params.loadMoreUrl
        return if (loadMoreUrl == null) {
            networkGateway.getMyFollowingPublications()
        } else {
            networkGateway.getMyFollowingPublications(loadMoreUrl)
        }
    }

    class Params(
            val loadMoreUrl: String?
    )
}
