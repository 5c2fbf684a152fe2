/*
 * Retrofit call that finds topics for autocompletion.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import ru.brivavia.network.response.TopicsResponse

interface TopicsService {
    /**
     * The text goes out URL-encoded as search_text.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/topics/autocomplete")
    fun autocomplete(@Query("search_text") text: String): Single<TopicsResponse>
}
