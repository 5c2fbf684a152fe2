/*
 * One sticker as Gson parses it: its id, the id of its set, and two image URLs that may be absent.
 */
package ru.brivavia.messenger

import com.google.gson.annotations.SerializedName

data class Sticker(
        @SerializedName("id") val id: Long,
        @SerializedName("set_id") val setId: Long,
        @SerializedName("image_url") val imageUrl: String?,
        @SerializedName("image_url_large") val largeImageUrl: String?
)
