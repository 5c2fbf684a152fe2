/*
 * Carries the stickers listed under the JSON key stickers, on top of the shared base response.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.Sticker
import ru.brivavia.network.response.BaseResponse

class StickersResponse(
        @SerializedName("stickers")
        val stickers: List<Sticker>
) : BaseResponse()
