/*
 * Serves topic search from the server's autocomplete endpoint.
 */
package ru.brivavia.data.topics

import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.TopicsService
import ru.brivavia.topic.Topic
import ru.brivavia.topic.TopicsDataSource

class TopicsRepository(private val rxSchedulers: RxSchedulers) : TopicsDataSource {

    private val topicsService = RestApi.createService(TopicsService::class.java)

    /**
     * Subscribed on the io scheduler, so the request runs off the caller's thread; the response is
     * reduced to its topic list.
     */
    override fun search(text: String): Single<List<Topic>> =
        RestApi.prepareRequest(topicsService.autocomplete(text))
            .map { it.topics }
            .subscribeOn(rxSchedulers.io)
}
