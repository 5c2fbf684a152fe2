/*
 * Holds a list of events; reading data before a parser fills it throws.
 */
package ru.brivavia.network.response.events

import ru.brivavia.events.Event
import ru.brivavia.network.response.BaseResponse

class EventResponse : BaseResponse() {
    lateinit var data: ArrayList<Event>
}
