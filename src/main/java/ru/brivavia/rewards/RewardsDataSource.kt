/*
 * Declares a reward lookup by id and a lookup of the rewards a user can send.
 */
package ru.brivavia.rewards

import io.reactivex.Single

interface RewardsDataSource {
    fun getReward(id: Long): Single<Reward>
    fun getRewardsForSend(myUserId: Long): Single<List<RewardForSend>>
}
