/*
 * Sends the user's new attendance answer for an event to the event source.
 */
package ru.brivavia.events

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ChangeEventAttendanceStatus(private val eventDataSource: EventDataSource) : CompletableUseCase<ChangeEventAttendanceStatus.Params>() {
    /**
     * Wraps the id and the status into the request body; the status string is passed as is.
     */
    override fun execute(params: Params): Completable =
        eventDataSource.attendEvent(EventAttendanceBody(params.eventId, params.attendanceStatus))

    /**
     * @param attendanceStatus "Attending", "MaybeAttending" or "NotAttending"
     */
    class Params(val eventId: Long, val attendanceStatus: String)
}
