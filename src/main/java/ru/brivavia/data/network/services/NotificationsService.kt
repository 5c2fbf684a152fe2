/*
 * Registers and unregisters a device push token and reads or marks notifications through Retrofit,
 * with each call returning an RxJava Single. Register and unregister post form-encoded fields. The
 * reads pass count, and for getNewer a date, as query parameters, and every call adds the same
 * fixed header.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.notifications.NotificationListResponse

interface NotificationsService {

    /**
     * The defaults for app_name and package_id are filled in by Kotlin at the call site, so the
     * form always carries all three fields.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v2/notifications/register_android_device")
    fun registerToken(
        @Field("registration_id") token: String,
        @Field("app_name") appName: String = "BrivaVia",
        @Field("package_id") packageId: String = "ru.brivavia"
    ): Single<BaseResponse>

    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v2/notifications/unregister_android_device")
    fun unregisterToken(
        @Field("registration_id") token: String,
        @Field("app_name") appName: String = "BrivaVia"
    ): Single<BaseResponse>

    @GET("api/v2/notifications/get_last_network_notifications")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getLast(@Query("count") count: Int): Single<NotificationListResponse>

    /**
     * The date string is sent as given, percent-encoded by Retrofit, so matching its format is up
     * to the caller.
     */
    @GET("api/v2/notifications/get_newer")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getNewer(
        @Query("count") count: Int,
        @Query("date") date: String
    ): Single<NotificationListResponse>

    /**
     * The body is form-encoded with each id as its own field, so [3, 4] gives
     * notification_ids=3&notification_ids=4.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v2/notifications/mark_as_read")
    fun markAsRead(@Field("notification_ids") ids: List<Long>): Single<BaseResponse>

}
