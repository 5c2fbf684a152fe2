/*
 * Loads the news feed one page at a time: a non-null loadMoreUrl fetches that page through
 * loadMoreNews, and null fetches the first page through loadNews.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoadNews(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, LoadNews.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        val loadMoreUrl = params.loadMoreUrl
        return loadMoreUrl?.let { networkGateway.loadMoreNews(it) }
                ?: networkGateway.loadNews()
    }

    class Params(
            val loadMoreUrl: String?
    )
}
