/*
 * JSON body that sends sticker stickerId to chain chatId along with payload.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class SendStickerBody(
    @SerializedName("sticker_id") val stickerId: Long,
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("payload") val payload: String
)
