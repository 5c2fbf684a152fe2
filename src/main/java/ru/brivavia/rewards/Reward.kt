/*
 * Immutable reward record; as a data class, equality compares every field.
 */
package ru.brivavia.rewards

data class Reward(
    val id: Long,
    val title: String,
    val description: String,
    val largeIcon: String,
    val skills: String
)
