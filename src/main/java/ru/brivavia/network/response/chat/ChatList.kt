package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.ChatModel
import ru.brivavia.network.response.BaseResponse

/**
 * Mutable so that the cache (ChatsBase) can build one; loadMoreUrl is null on the last page.
 */
class ChatList : BaseResponse() {
    var data: List<ChatModel>? = null

    @SerializedName("load_more_url")
    var loadMoreUrl: String? = null
}
