/*
 * Carries the list of sticker sets that a response returns under the JSON key data.
 */
package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

import ru.brivavia.messenger.StickerSet
import ru.brivavia.network.response.BaseResponse

class StickerSetsResponse(
        @SerializedName("data")
        val stickerSets: List<StickerSet>
) : BaseResponse()
