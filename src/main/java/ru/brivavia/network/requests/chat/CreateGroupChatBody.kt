/*
 * @field: puts each name on the backing field, where Gson reads it. Under default Gson settings, a
 * null fileIds is left out of the JSON.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class CreateGroupChatBody(
    @field:SerializedName("text") val message: String,
    @field:SerializedName("assign_to_user_ids") val userIds: List<Long>,
    @field:SerializedName("file_ids") val fileIds: List<String>?,
    @field:SerializedName("payload") val payload: String,
    @field:SerializedName("title") val groupName: String
)
