package ru.brivavia.events

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * Past events, grouped by year and month.
 */
class GetPastEvents(private val eventDataSource: EventDataSource) : SingleUseCase<ArrayList<YearEvents>, Void?>() {
    override fun execute(params: Void?): Single<ArrayList<YearEvents>> = eventDataSource.getPastEvents()
}
