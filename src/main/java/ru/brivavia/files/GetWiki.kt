/*
 * Loads a Wiki by numeric id: execute forwards Params.wikiId to the wiki gateway's loadWiki and
 * returns that Single.
 */
package ru.brivavia.files

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.wiki.WikiNetworkGateway

class GetWiki(private val wikiNetworkGateway: WikiNetworkGateway) : SingleUseCase<Wiki, GetWiki.Params>() {
    override fun execute(params: Params): Single<Wiki> {
        return wikiNetworkGateway.loadWiki(params.wikiId)
    }

    class Params(val wikiId: Long)
}
