/*
 * Retrofit declarations for alias lookups. Each GET under api/v3 passes its argument as a query
 * parameter and returns a Single of the response type. A fixed custom header is added to every
 * request. The file lookup sends its value under the query key id, not alias.
 */
package ru.brivavia.data.alias

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query
import ru.brivavia.network.response.FileAliasResponse
import ru.brivavia.network.response.UserResponse
import ru.brivavia.network.response.group.GroupResponse

interface AliasService {
    /**
     * Получить число - id группы
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/groups/alias")
    fun getGroupAlias(
        @Query("alias") alias: String
    ): Single<GroupResponse>

    /**
     * Получить число - id пользователя
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/users/alias")
    fun getDudeAlias(
        @Query("alias") alias: String
    ): Single<UserResponse>

    /**
     * Получить информацию о файле по ссылке на него
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/files/GetLinkToFileById")
    fun getFileAlias(
        @Query("id") alias: String
    ): Single<FileAliasResponse>
}
