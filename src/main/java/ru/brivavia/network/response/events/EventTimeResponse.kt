/*
 * Holds a list of YearEvents in data, which throws if read while unset.
 */
package ru.brivavia.network.response.events

import ru.brivavia.events.YearEvents
import ru.brivavia.network.response.BaseResponse

class EventTimeResponse : BaseResponse() {
    lateinit var data: ArrayList<YearEvents>
}
