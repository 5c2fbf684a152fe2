package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.BaseResponse

/**
 * Mutable so that the cache (MessagesBase) can build one; loadMoreUrl leads to older messages.
 */
class MessageList : BaseResponse() {
    var data: List<MessageModel>? = null

    @SerializedName("load_more_url")
    var loadMoreUrl: String? = null
}
