package ru.brivavia.network.response.announcements

import com.google.gson.annotations.SerializedName

/**
 * The announcements of one group (the stories of one circle); groupDetail is null outside groups.
 */
class AnnouncementSource(
    val id: Long,
    @SerializedName("is_viewed")
    var isViewed: Boolean,
    val announcements: List<Announcement>,
    @SerializedName("group_detail")
    val groupDetail: GroupDetail?
) {
    class GroupDetail(
        val title: String?,
        @SerializedName("large_url")
        val largeUrl: String?
    )
}
