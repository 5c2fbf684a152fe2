/*
 * Exposes announcement network calls as Rx types: each method builds a request through
 * AnnouncementService, passes it to RestApi.prepareRequest and subscribes on the io scheduler. The
 * two list queries unwrap the response's data field, while marking one as read returns a
 * Completable.
 */
package ru.brivavia.data.announcement

import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.announcements.AnnouncementsDataSource
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.AnnouncementService
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource

class AnnouncementRepository(private val rxSchedulers: RxSchedulers) : AnnouncementsDataSource {

    private val announcementsService = RestApi.createService(AnnouncementService::class.java)

    override fun getAnnouncements(): Single<List<AnnouncementSource>> {
        return RestApi
                .prepareRequest(announcementsService.getAnnouncements())
                .map { it.data }
                .subscribeOn(rxSchedulers.io)
    }

    /**
     * Completable.fromSingle discards the response body, so callers see only completion or the
     * request's error.
     */
    override fun readAnnouncement(id: Long): Completable {
        return Completable.fromSingle(RestApi
                .prepareRequest(announcementsService.readAnnouncement(id))
                .subscribeOn(rxSchedulers.io))
    }

    override fun getAnnouncementsForGroup(groupId : Long) : Single<List<Announcement>>{
        return RestApi
            .prepareRequest(announcementsService.getAnnouncementsForGroup(groupId))
            .map({it.data})
            .subscribeOn(rxSchedulers.io)
    }

}
