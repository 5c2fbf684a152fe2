package ru.brivavia.group

import ru.brivavia.users.User

/**
 * Outcome of adding users to a group: who became members at once and who was only invited.
 */
data class AddedParticipants(
    val addedToGroup: List<User>?,
    val invitedToGroup: List<User>?
)
