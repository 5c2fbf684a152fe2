/*
 * Holds two optional image URLs, read from the url_small and url_large keys.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

class ImageResponse(
    @SerializedName("url_small")
    val urlSmall: String?,
    @SerializedName("url_large")
    val urlLarge: String?,
)
