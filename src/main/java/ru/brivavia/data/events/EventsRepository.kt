/*
 * Fetches events from the events service on the io scheduler and fills in a display string on each
 * event before passing the list on. Invited, near and past events arrive as years holding months
 * holding events, and every event in them is visited. "My" events arrive as a flat list. Every
 * fetched event passes through computeParametersForEachEvent, which changes it in place. Attending
 * reports only completion or error.
 */
package ru.brivavia.data.events

import android.text.format.DateFormat
import io.reactivex.Completable
import io.reactivex.Single
import java.util.Date
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.EventsService
import ru.brivavia.events.Event
import ru.brivavia.events.EventAttendanceBody
import ru.brivavia.events.EventDataSource
import ru.brivavia.events.YearEvents
import ru.brivavia.network.response.events.EventResponse
import ru.brivavia.network.response.events.EventTimeResponse
import timber.log.Timber

class EventsRepository(private val rxSchedulers: RxSchedulers) : EventDataSource {

    private val eventsService = RestApi.createService(EventsService::class.java)

    override fun attendEvent(attendanceBody: EventAttendanceBody): Completable {
        // Completable.fromSingle drops the response value, so callers learn only whether the
        // request succeeded or failed.
        return Completable.fromSingle(RestApi.prepareRequest(eventsService.attendEvent(attendanceBody))
            .subscribeOn(rxSchedulers.io)
        )
    }

    override fun getInvitedEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getInvitedEvents())
            .subscribeOn(rxSchedulers.io)
            .map(EventTimeResponse::data)
            .map { invitedEventList ->
                invitedEventList.forEach { yearEvents ->
                    for (month in yearEvents.months) {
                        for (event in month.events) {
                            computeParametersForEachEvent(event)
                        }
                    }
                }

                // Returns the same list whose events were just changed in place.
                invitedEventList
            }
    }

    override fun getMyEvents(): Single<ArrayList<Event>> {
        return RestApi.prepareRequest(eventsService.getMyEvents())
            .subscribeOn(rxSchedulers.io)
            .map(EventResponse::data)
            .map { watchedEvents ->
                watchedEvents.forEach { event ->
                    computeParametersForEachEvent(event)
                }

                return@map watchedEvents
            }
    }

    override fun getNearEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getNearEvents())
            .subscribeOn(rxSchedulers.io)
            .map(EventTimeResponse::data)
            .map(::mapYearEvents)
    }

    override fun getPastEvents(): Single<ArrayList<YearEvents>> {
        return RestApi.prepareRequest(eventsService.getPassedEvents())
            .subscribeOn(rxSchedulers.io)
            .map(EventTimeResponse::data)
            .map(::mapYearEvents)
    }


    /**
     * Walks every year, month and event, changes each event in place, and returns the same list so
     * it can serve directly as a map step.
     */
    private fun mapYearEvents(years: ArrayList<YearEvents>) : ArrayList<YearEvents>{
        years.forEach { yearEvents ->
            for (month in yearEvents.months) {
                for (event in month.events) {
                    computeParametersForEachEvent(event)
                }
            }
        }
        return years
    }

    /**
     * The default pattern gives day, month, year and 24-hour time. The short patterns used below
     * let the start day and the end day be compared as plain strings.
     */
    private fun formatDate(date: Date, formatString: String = "dd-MM-yyyy, HH:mm"): String {
        return DateFormat.format(formatString, date).toString()
    }

    /**
     * An event with a null duration is skipped, so its completedDate keeps whatever value it
     * already had.
     */
    private fun computeParametersForEachEvent(item: Event) {
        Timber.i("Event: $item")

        val durationMap = item.duration

        if(durationMap != null){
            val days = durationMap.days
            val hours = durationMap.hours
            val minutes = durationMap.minutes
            val seconds = durationMap.seconds

            // Days become milliseconds: 2 days give 2 * 86,400,000 = 172,800,000 ms, which is
            // added to the hours, minutes and seconds below.
            val daysm = days * 24 * 60 * 60 * 1000L

            val offset = 0L
            // The end is item.date's time (or offset when no date is present) plus the whole
            // duration.
            val endDate = Date((item.date?.time ?: offset) + daysm + hours * 60 * 60 * 1000L +
                    minutes * 60 * 1000L + seconds * 1000L)
            val dateFormattedDay =
                formatDate(if (item.date != null) item.date!! else Date(), "dd-MM-yyyy")
            val dateFormattedEndDay = formatDate(endDate, "dd-MM-yyyy")
            var dateFormatted =
                formatDate(if (item.date != null) item.date!! else Date())
            // On the same day, only the clock time of the end is kept, so a one-hour event reads
            // as "dd-MM-yyyy, HH:mm — HH:mm".
            var dateFormattedEndTime = formatDate(endDate, "HH:mm")

            // On a different day the end is shown with its full date and time
            if (dateFormattedDay != dateFormattedEndDay) {
                dateFormattedEndTime = formatDate(endDate)
            }

            if (dateFormatted != dateFormattedEndTime) {
                // The end is joined to the start with an em dash, giving one range string.
                dateFormatted += " — $dateFormattedEndTime"
            }

            // completedDate receives the finished start–end text.
            item.completedDate = dateFormatted
        }
    }
}
