package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST

import ru.brivavia.network.response.BaseResponse

/**
 * Also sent before login: without a token the request goes out anonymously. Null fields are left out.
 */
interface FeedbackService {
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @FormUrlEncoded
    @POST("api/v2/feedback/send")
    fun sendFeedback(@Field("app_name") appName: String,
                     @Field("company") companyTitle: String?,
                     @Field("email") email: String?,
                     @Field("phone") phoneNumber: String?,
                     @Field("text") text: String
    ): Single<BaseResponse>
}
