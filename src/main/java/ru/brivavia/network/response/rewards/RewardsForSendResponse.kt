package ru.brivavia.network.response.rewards

import ru.brivavia.network.response.BaseResponse

/**
 * The rewards the user can give, each with how many are left this month.
 */
class RewardsForSendResponse(
    val badges: List<RewardForSendResponse>
) : BaseResponse()
