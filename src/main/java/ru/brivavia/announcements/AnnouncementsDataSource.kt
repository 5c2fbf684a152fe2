/*
 * Fetches announcements for the current user or for one group and marks one as read by its id.
 */
package ru.brivavia.announcements

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

interface AnnouncementsDataSource {
    fun getAnnouncements(): Single<List<AnnouncementSource>>
    fun readAnnouncement(id: Long): Completable
    fun getAnnouncementsForGroup(groupId: Long): Single<List<Announcement>>
}
