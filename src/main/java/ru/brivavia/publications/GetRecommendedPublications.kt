/*
 * Fetches recommended posts one page at a time: when loadMoreUrl is set the gateway loads the page
 * at that URL, otherwise it loads the first recommended page.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetRecommendedPublications(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, GetRecommendedPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        val loadMoreUrl = params.loadMoreUrl
        return loadMoreUrl?.let { networkGateway.getMoreRecommended(it) }
                ?: networkGateway.getRecommended()
    }

    class Params(
            val loadMoreUrl: String?
    )
}
