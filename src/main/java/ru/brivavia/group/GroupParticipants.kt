package ru.brivavia.group

import ru.brivavia.users.User

/**
 * One page of group members; a null loadMoreUrl means this is the last page.
 */
data class GroupParticipants(
    val users: List<User>,
    val loadMoreUrl: String?
)
