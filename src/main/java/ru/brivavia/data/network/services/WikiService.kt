/*
 * Retrofit call that loads one wiki object by its id.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path

import ru.brivavia.network.response.files.WikiObjectResponse

interface WikiService {
    /**
     * The id fills the {id} path segment.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/wiki/by_id/{id}")
    fun getWiki(@Path("id") wikiId: Long): Single<WikiObjectResponse>
}
