/*
 * A wiki page with its name, url, web_url and body_html; each of these may be null.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

class WikiResponse(
    val id: Long,
    val name: String?,
    val url: String?,
    @SerializedName("web_url")
    val webUrl: String?,
    @SerializedName("body_html")
    val bodyHtml: String?
)
