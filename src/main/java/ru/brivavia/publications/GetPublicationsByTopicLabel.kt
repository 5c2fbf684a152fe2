/*
 * Fetches posts for a topic label one page at a time: a null loadMoreUrl requests the first page
 * for the label, while a non-null URL requests the page at that URL and the label is not used.
 */
package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetPublicationsByTopicLabel(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, GetPublicationsByTopicLabel.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        val loadMoreUrl = params.loadMoreUrl
        return if (loadMoreUrl == null) {
            networkGateway.getPublicationsByTopicLabel(params.label)
        } else {
            networkGateway.getMorePublicationsByTopicLabel(loadMoreUrl)
        }
    }

    class Params(
            val label: String,
            val loadMoreUrl: String?
    )
}
