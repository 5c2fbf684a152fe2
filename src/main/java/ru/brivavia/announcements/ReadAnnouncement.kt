/*
 * Marks one announcement as read by forwarding its id to the data source and returning the
 * resulting Completable.
 */
package ru.brivavia.announcements

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ReadAnnouncement(private val networkGateway: AnnouncementsDataSource) : CompletableUseCase<ReadAnnouncement.Params>() {
    override fun execute(params: Params): Completable {
        return networkGateway.readAnnouncement(params.id)
    }

    class Params(val id: Long)
}
