/*
 * Fetches rewards from the REST service and turns the responses into domain models. Each call
 * wraps the service request in RestApi.prepareRequest, converts the payload with a toModel
 * extension and subscribes on the io scheduler so the request runs off the caller's thread.
 */
package ru.brivavia.data.rewards

import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.RewardService
import ru.brivavia.network.response.rewards.RewardForSendResponse
import ru.brivavia.network.response.rewards.RewardResponse
import ru.brivavia.rewards.Reward
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.rewards.RewardsDataSource

class RewardRepository(
    private val rxSchedulers: RxSchedulers
) : RewardsDataSource {

    private val rewardService = RestApi.createService(RewardService::class.java)

    override fun getReward(id: Long): Single<Reward> {
        return RestApi.prepareRequest(rewardService.getReward(id))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)
    }

    override fun getRewardsForSend(myUserId: Long): Single<List<RewardForSend>> {
        return RestApi.prepareRequest(rewardService.getRewardsForSend(myUserId))
            .map { rewardsForSendResponse -> rewardsForSendResponse.badges.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)
    }
}

/**
 * The reward fields live in the nested badge object, and run makes id, title and the rest resolve
 * against it.
 */
private fun RewardResponse.toModel() = badge.run {
    Reward(
        id = id,
        title = title,
        description = description,
        largeIcon = large_icon,
        skills = skills
    )
}

fun RewardForSendResponse.toModel() = run {
    RewardForSend(
        id = id,
        title = title,
        description = description,
        largeIcon = largeIcon,
        skills = skills,
        availableAmount = availableAmount
    )
}
