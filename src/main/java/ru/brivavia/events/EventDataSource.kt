/*
 * Declares the reactive event calls: own events, year-grouped invited, near and past events, and
 * attending an event.
 */
package ru.brivavia.events

import io.reactivex.Completable
import io.reactivex.Single

interface EventDataSource {
    fun getMyEvents(): Single<ArrayList<Event>>
    fun getInvitedEvents(): Single<ArrayList<YearEvents>>
    fun getNearEvents(): Single<ArrayList<YearEvents>>
    fun getPastEvents(): Single<ArrayList<YearEvents>>
    fun attendEvent(attendanceBody: EventAttendanceBody): Completable
}
