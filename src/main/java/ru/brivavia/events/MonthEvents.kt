/*
 * Pairs a month number with its events; toString serializes both with Gson.
 */
package ru.brivavia.events

import com.google.gson.Gson

data class MonthEvents(val month: Int, val events: ArrayList<Event>) {

    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
