/*
 * Holds a span as day, hour, minute and second counts, printed as JSON.
 */
package ru.brivavia.events

import com.google.gson.Gson

data class Duration(
        var days: Int = 0,
        var hours: Int = 0,
        var minutes: Int = 0,
        var seconds: Int = 0
)
{
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
