package ru.brivavia.events

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * The nearest events, grouped by year and month.
 */
class GetNearEvents(private val eventDataSource: EventDataSource) : SingleUseCase<ArrayList<YearEvents>, Void?>() {
    override fun execute(params: Void?): Single<ArrayList<YearEvents>> = eventDataSource.getNearEvents()
}
