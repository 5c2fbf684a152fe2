/*
 * Loads the RewardForSend list for Params.myUserId by delegating to
 * RewardsDataSource.getRewardsForSend and returning its Single unchanged.
 */
package ru.brivavia.rewards

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetRewardsForSend(val rewardsDataSource: RewardsDataSource) : SingleUseCase<List<RewardForSend>, GetRewardsForSend.Params>() {
    override fun execute(params: Params): Single<List<RewardForSend>> {
        return rewardsDataSource.getRewardsForSend(params.myUserId)
    }

    class Params(
        val myUserId: Long
    )
}
