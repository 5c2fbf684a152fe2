/*
 * Wraps a single chat message, read from the JSON key data.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.BaseResponse

class MessageResponse : BaseResponse() {

    /**
     * Reading this field before it has been filled throws.
     */
    @SerializedName("data")
    lateinit var message: MessageModel
}
