/*
 * Fetches a user's posts one page at a time: a null loadMoreUrl loads the first page by userId,
 * otherwise the URL overload of the same gateway method loads that page and userId goes unused.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetUserPublications(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, GetUserPublications.Params>() {
    override fun execute(params: Params): Single<PostsData> {
        val loadMoreUrl = params.loadMoreUrl
        return if (loadMoreUrl == null) {
            networkGateway.getUserPublications(params.userId)
        } else {
            networkGateway.getUserPublications(loadMoreUrl)
        }
    }

    class Params(
            val userId: Long,
            val loadMoreUrl: String?
    )

}
