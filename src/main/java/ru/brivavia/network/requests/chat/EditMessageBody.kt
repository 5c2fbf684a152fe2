/*
 * JSON body that replaces message messageId's text, sent under "text".
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class EditMessageBody(
    @SerializedName("message_id") val messageId: Long,
    @SerializedName("text") val message: String
)
