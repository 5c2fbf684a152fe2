package ru.brivavia.data.network.services

import io.reactivex.Single

import java.util.Date

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Url

import ru.brivavia.network.response.BaseResponse

/**
 * Sends one log line to the log server at url; no token is needed.
 */
interface LogsService {
    @FormUrlEncoded
    @POST
    fun sendLog(@Url url: String,
                @Field("priority") priority: Int,
                @Field("tag") tag: String?,
                @Field("message") message: String,
                @Field("date") date: Date
    ): Single<BaseResponse>
}
