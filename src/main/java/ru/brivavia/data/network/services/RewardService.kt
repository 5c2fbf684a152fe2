/*
 * Retrofit calls for rewards: one reward by its id, and the rewards the user can still send.
 */
package ru.brivavia.data.network.services

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

import ru.brivavia.network.response.rewards.RewardResponse
import ru.brivavia.network.response.rewards.RewardsForSendResponse

interface RewardService {
    /**
     * The id fills the {id} path segment of the badge request.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/badges/by_id/{id}")
    fun getReward(@Path("id") id: Long): Single<RewardResponse>

    /**
     * The amounts left are counted for the user who gives the rewards.
     */
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @GET("api/v3/badges/for_send")
    fun getRewardsForSend(@Query("user_id") myUserId: Long): Single<RewardsForSendResponse>
}
