/*
 * Retrofit calls that read the user's email settings and save all of them at once.
 */
package ru.brivavia.data.settings.email

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.POST

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.settings.EmailSettingsResponse
import ru.brivavia.settings.email.AllEmailSettings

interface EmailSettingsService {
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/settings/email")
    fun getEmailSettings(): Single<EmailSettingsResponse>

    /**
     * The whole settings object goes out as the request body, serialized by Retrofit's converter.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @POST("api/v3/settings/email")
    fun setEmailSettings(@Body settings: AllEmailSettings): Single<BaseResponse>
}
