package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * Both the body of a delete request and the hub's "deleted_messages" event.
 */
class DeleteMessagesBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("message_ids") val messageIds: List<Long>
)
