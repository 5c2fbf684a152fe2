/*
 * Holds a group id and a list of user ids.
 */
package ru.brivavia.data.network.services

class CreateGroupRequest(
        val group_id: Long,
        val users_ids: List<Long>
)
