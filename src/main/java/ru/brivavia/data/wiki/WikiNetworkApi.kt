/*
 * Loads one wiki by id over the network and turns the response into the domain Wiki model.
 */
package ru.brivavia.data.wiki

import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.WikiService
import ru.brivavia.files.Wiki
import ru.brivavia.network.response.files.WikiObjectResponse
import ru.brivavia.wiki.WikiNetworkGateway

class WikiNetworkApi(private val rxSchedulers: RxSchedulers): WikiNetworkGateway {

    private val wikiService: WikiService = RestApi.createService(WikiService::class.java)
    /**
     * The service call is passed through RestApi.prepareRequest, then mapped with toModel, and
     * subscribed on the io scheduler so the request runs off the caller's thread.
     */
    override fun loadWiki(wikiId: Long): Single<Wiki> =
        RestApi.prepareRequest(wikiService.getWiki(wikiId))
            .map { response -> response.toModel() }
            .subscribeOn(rxSchedulers.io)
}

/**
 * Copies the nested wiki object's fields one to one.
 */
fun WikiObjectResponse.toModel(): Wiki = Wiki(
    id = wiki.id,
    name = wiki.name,
    url = wiki.url,
    webUrl = wiki.webUrl,
    bodyHtml = wiki.bodyHtml
)
