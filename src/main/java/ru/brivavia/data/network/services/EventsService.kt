/*
 * Declares the Retrofit calls for events: four fixed-path GETs for near, own, invited and past
 * events, and one POST that records attendance. Each sends the same fixed custom header and
 * returns a single-value RxJava Single.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

import ru.brivavia.events.EventAttendanceBody
import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.events.EventResponse
import ru.brivavia.network.response.events.EventTimeResponse

interface EventsService {
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/immediate")
    fun getNearEvents(): Single<EventTimeResponse>

    /**
     * Unlike the other three lists, this one is parsed as EventResponse rather than
     * EventTimeResponse.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/my")
    fun getMyEvents(): Single<EventResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/invited")
    fun getInvitedEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/events/past")
    fun getPassedEvents(): Single<EventTimeResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/events/attend")
    fun attendEvent(@Body eventAttendance: EventAttendanceBody): Single<BaseResponse>
}
