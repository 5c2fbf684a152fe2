/*
 * Use case delegating to EventDataSource.getMyEvents, yielding a Single event list.
 */
package ru.brivavia.events

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetMyEvents(private val eventDataSource: EventDataSource) :
    SingleUseCase<ArrayList<Event>, GetMyEvents.Params?>() {

    /**
     * Params is ignored, so any value, including null, works.
     */
    override fun execute(params: Params?): Single<ArrayList<Event>> {
        return eventDataSource.getMyEvents()
    }

    class Params
}
