/*
 * JSON body that starts a chat with userId by sending sticker stickerId, tagged with uuid.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class CreateChatWithStickerBody(
    @SerializedName("user_id") val userId: Long,
    @SerializedName("sticker_id") val stickerId: Long,
    @SerializedName("uuid") val uuid: String
)
