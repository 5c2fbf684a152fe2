/*
 * Use case that fetches one group's announcements by passing Params.groupId straight to
 * getAnnouncementsForGroup, with no caching or mapping.
 */
package ru.brivavia.announcements

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.announcements.Announcement

class GetGroupAnnouncements(private val networkGateway: AnnouncementsDataSource) : SingleUseCase<List<Announcement>, GetGroupAnnouncements.Params>() {
    override fun execute(params: Params): Single<List<Announcement>> =
        networkGateway.getAnnouncementsForGroup(params.groupId)

    class Params(val groupId: Long)
}
