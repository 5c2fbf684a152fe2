package ru.brivavia.network.response.rewards

import ru.brivavia.network.response.BaseResponse

/**
 * The reward sits under "badge"; its property names are the JSON keys.
 */
class RewardResponse(
    val badge: Badge
) : BaseResponse() {
    class Badge(
        val id: Long,
        val title: String,
        val description: String,
        val large_icon: String,
        val skills: String
    )
}
