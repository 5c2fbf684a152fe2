package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * Opens a one-to-one chain with userId and sends the first message; uuid marks that message.
 */
class CreateChatBody(
    @SerializedName("text") val message: String,
    @SerializedName("user_id") val userId: Long,
    @SerializedName("file_ids") val fileIds: List<String>,
    @SerializedName("uuid") val uuid: String
)
