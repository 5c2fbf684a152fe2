/*
 * Short form of an attached wiki: name, url, web_url and a body_short_text excerpt, all non-null.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

class AttachedWikiesShortResponse(
    val id: Long,
    val name: String,
    @SerializedName("web_url")
    val webUrl: String,
    val url: String,
    @SerializedName("body_short_text")
    val bodyShortText: String
)
