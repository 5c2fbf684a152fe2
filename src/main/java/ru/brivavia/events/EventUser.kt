/*
 * Records one user's link to an event, with an attendance value, name, avatar and profile URL, and
 * prints itself as JSON through Gson.
 */
package ru.brivavia.events

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

data class EventUser(@SerializedName("userId") var userId: Long,
                     @SerializedName("eventId") var eventId: Long,
                     var attend: Int,
                     @SerializedName("fullName") var fullName: String,
                     var avatar: String,
                     @SerializedName("userUrl") var userUrl: String)
{
    override fun toString(): String {
        return Gson().toJson(this)
    }
}
