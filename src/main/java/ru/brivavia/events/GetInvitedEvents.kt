package ru.brivavia.events

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Events the user is invited to, grouped by year and month.
 */
class GetInvitedEvents(private val eventDataSource: EventDataSource) : SingleUseCase<ArrayList<YearEvents>, Void?>() {
    override fun execute(params: Void?): Single<ArrayList<YearEvents>> = eventDataSource.getInvitedEvents()
}
