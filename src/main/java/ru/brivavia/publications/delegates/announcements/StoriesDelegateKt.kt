/*
 * Builds a text key from a mixed list by appending "_id:isViewed" for each Announcement and for
 * each announcement inside every AnnouncementSource; other items add nothing, and an empty list
 * gives "".
 */
@file:JvmName("StoriesDelegateKt")

package ru.brivavia.publications.delegates.announcements

import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

fun List<Any>.readIdentity(): String {
    var hashCode = ""
    forEach {
        when (it) {
            is Announcement -> {
                hashCode += "_${it.id}:${it.isViewed}"
            }
        }
        if (it is AnnouncementSource) {
            it.announcements.forEach {
                hashCode += "_${it.id}:${it.isViewed}"
            }
        }
    }
    return hashCode
}
