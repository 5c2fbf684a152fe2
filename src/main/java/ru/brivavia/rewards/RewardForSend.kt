/*
 * Reward record plus availableAmount; unlike Reward, skills may be null.
 */
package ru.brivavia.rewards

data class RewardForSend(
    val id: Long,
    val title: String,
    val description: String,
    val largeIcon: String,
    val skills: String?,
    val availableAmount: Int
)
