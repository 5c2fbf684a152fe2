/*
 * JSON body sending the text and the ids of files uploaded before to chain chatId, plus payload.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class SendMessageBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("text") val message: String,
    @SerializedName("file_ids") val fileIds: List<String>,
    @SerializedName("payload") val payload: String
)
