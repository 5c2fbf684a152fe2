/*
 * Loads a docs page, either by folder, group and page or by a follow-up URL. The gateway call is
 * chosen from the runtime type of the params.
 */
package ru.brivavia.files

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetDocs(
    private val filesNetworkGateway: FilesNetworkGateway
) : SingleUseCase<Docs, GetDocs.BaseParams>() {

    /**
     * Open base, so both parameter kinds pass through one use case type.
     */
    open class BaseParams

    class Params(
        val parentFolderId: Long?,
        val groupId: Long?,
        val page: Int? = null
    ) : BaseParams()

    class ParamsForLoadMore(val loadMoreUrl: String) : BaseParams()

    /**
     * Any other BaseParams, including a bare BaseParams(), throws IllegalArgumentException here,
     * before any Single is returned.
     */
    public override fun execute(params: BaseParams): Single<Docs> =
        when (params) {
            is Params -> filesNetworkGateway.getDocs(params.parentFolderId, params.groupId, params.page)
            is ParamsForLoadMore -> filesNetworkGateway.getMoreDocs(params.loadMoreUrl)
            else -> throw IllegalArgumentException("Unknown type of GetDocs.BaseParams")
        }
}
