/*
 * Holds one group's data as read-only fields, with nested creator and stats holders and a derived
 * best photo URL.
 */
package ru.brivavia.group

import ru.brivavia.Image

class Group constructor(
    val id: Long,
    val createdAt: String?,
    val webUrl: String?,
    val url: String?,
    val mainAlias: String?,
    val title: String?,
    val description: String?,
    val type: GroupType?,
    val creator: Creator,
    val photoFileUrl: String?,
    val photoFileUrlLarge: String?,
    val photoFileUrlOriginal: String?,
    val isJoinedByCurrentUser: Boolean,
    val onlyGroupAdminCanCreatePosts: Boolean,
    val stats: Stats?) {

    class Creator constructor(
        val id: Long,
        val avatar: Image?)

    class Stats constructor(
        val members: Int?,
        val messages: Long?)

    /**
     * Prefers the original, then the large, then the base photo URL; original null with large set
     * gives large, and all three null gives null.
     */
    val maxAvailablePhoto: String? = photoFileUrlOriginal ?: photoFileUrlLarge ?: photoFileUrl
}
