/*
 * JSON body that renames chain chatId; name goes out under "title".
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class RenameChatBody(
    @SerializedName("title") val name: String,
    @SerializedName("chain_id") val chatId: Long
)
