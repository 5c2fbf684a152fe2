/*
 * Use case that loads the publications feed: with no load-more URL it fetches the first page,
 * otherwise it fetches the page at that URL.
 */
package ru.brivavia.publications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetAllPublications(private val networkGateway: PublicationsNetworkGateway) : SingleUseCase<PostsData, GetAllPublications.Params>() {
    class Params(val loadMoreUrl: String?)

    override fun execute(params: Params): Single<PostsData> =
        if (params.loadMoreUrl == null) networkGateway.getAllPublications()
        else                            networkGateway.getAllPublications(params.loadMoreUrl)
}
