/*
 * Outgoing typing event with user id, chat id and typing flag, serialized by a shared companion
 * Gson. Its keys match GetTypingModel's, which also carries a name.
 */
package ru.brivavia.messenger

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class SendTypingModel(@SerializedName("user_id") val userId: Long,
                      @SerializedName("chain_id") val chainId: Long,
                      @SerializedName("typing") val isTyping: Boolean) {

    override fun toString(): String {
        return gson.toJson(this)
    }

    companion object {
        val gson = (Gson())

        fun fromString(thing: String): SendTypingModel {
            return gson.fromJson(thing, SendTypingModel::class.java)
        }
    }
}
