/*
 * Fetches the announcement list by passing the request straight to the data source and returning
 * its Single.
 */
package ru.brivavia.announcements

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.network.response.announcements.AnnouncementSource

class GetAnnouncements(private val networkGateway: AnnouncementsDataSource) : SingleUseCase<List<AnnouncementSource>, GetAnnouncements.Params>() {
    override fun execute(params: Params): Single<List<AnnouncementSource>> {
        return networkGateway.getAnnouncements()
    }

    /**
     * Has no fields, and execute never reads it.
     */
    class Params
}
