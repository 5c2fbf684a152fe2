/*
 * Declares the Retrofit calls for announcements: listing all, listing those of one group by its
 * id, and marking one as read by its id. Each call sends the same fixed custom header and yields
 * an RxJava Single that emits the parsed body once.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.announcements.AnnouncementResponse
import ru.brivavia.network.response.announcements.AnnouncementSourceResponse

interface AnnouncementService {
    @GET("api/v3/announcements/get")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAnnouncements(): Single<AnnouncementSourceResponse>

    @GET("api/v3/announcements/getForGroup")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getAnnouncementsForGroup(@Query("groupId") id: Long): Single<AnnouncementResponse>

    @GET("api/v3/announcements/markAsRead")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun readAnnouncement(@Query("id") id: Long): Single<BaseResponse>
}
