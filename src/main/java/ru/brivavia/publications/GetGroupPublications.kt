package ru.brivavia.publications

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetGroupPublications(
        private val networkGateway: PublicationsNetworkGateway
) : SingleUseCase<PostsData, GetGroupPublications.Params>() {

    override fun execute(params: Params): Single<PostsData> {
        // A null loadMoreUrl means the first page is requested; otherwise the given URL fetches
        // the next page and groupId is ignored.
        val loadMoreUrl = params.loadMoreUrl
        return if (loadMoreUrl == null) {
            networkGateway.getGroupPublications(params.groupId)
        } else {
            networkGateway.getMoreGroupPublications(loadMoreUrl)
        }
    }

    /**
     * loadMoreUrl is null for the first page.
     */
    class Params(
            val groupId: Long,
            val loadMoreUrl: String?
    )
}
