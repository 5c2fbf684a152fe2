/*
 * Incoming typing event read from and written to JSON, carrying user, chat, typing flag and a name
 * that keeps its own key. One shared companion Gson serves both directions.
 */
package ru.brivavia.messenger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class GetTypingModel(@SerializedName("user_id") val userId: Long,
                     @SerializedName("chain_id") val chatId: Long,
                     @SerializedName("typing") val isTyping: Boolean,
                     val name: String) {

    override fun toString(): String {
        return gson.toJson(this)
    }

    companion object {
        val gson = (Gson())

        fun fromString(thing: String): GetTypingModel {
            return gson.fromJson(thing, GetTypingModel::class.java)
        }
    }
}
