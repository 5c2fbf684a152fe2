/*
 * A sticker set as Gson parses it: id, optional title and its stickers.
 */
package ru.brivavia.messenger

import com.google.gson.annotations.SerializedName

data class StickerSet(
        @SerializedName("id") val id: Long,
        @SerializedName("title") val title: String?,
        @SerializedName("stickers") val stickers: List<Sticker>
)
