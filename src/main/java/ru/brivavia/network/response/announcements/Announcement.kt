/*
 * Holds one announcement as parsed by Gson: preview and full text, image URLs, creation date,
 * group, view state and counters for comments, views, shares and likes.
 */
package ru.brivavia.network.response.announcements

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

class Announcement(
    val id: Long,
    @SerializedName("preview_title")
    var previewTitle: String?,
    val title: String?,
    val text: String,
    @SerializedName("small_image_url")
    var smallUrl: String?,
    @SerializedName("large_image_url")
    var largeUrl: String?,
    @SerializedName("date_created")
    var createdAt: String,
    @SerializedName("is_viewed")
    var isViewed: Boolean,
    @SerializedName("group_id")
    var groupId: Long,
    @SerializedName("comments_count")
    var commentsCount: Int,
    @SerializedName("views_count")
    var viewsCount: Int,
    @SerializedName("shares_count")
    var sharesCount: Int,
    @SerializedName("likes_count")
    var likesCount: Int,
    @SerializedName("already_liked")
    var alreadyLiked: Boolean
) {
    companion object {
        /**
         * Builds a new Gson instance on each call and matches keys through the SerializedName
         * annotations.
         */
        fun fromJson(text: String): Announcement = Gson().fromJson(text, Announcement::class.java)
    }

    /**
     * Serializes with the same key mapping as fromJson, so fromJson can rebuild the announcement
     * from this text.
     */
    override fun toString(): String = Gson().toJson(this)
}
