/*
 * Nests MonthEvents under a year; toString emits the nested JSON via Gson.
 */
package ru.brivavia.events

import com.google.gson.Gson

data class YearEvents(val year: Int, val months: ArrayList<MonthEvents>) {

    override fun toString(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
}
