package ru.brivavia.network.response.notifications

/**
 * Snake_case property names are the JSON keys; last_modified_at is an ISO date-time with offset.
 */
class NotificationResponse(
    val id: Long,
    val last_modified_at: String,
    val is_read: Boolean,
    val body_html: String,
    val web_url: String?,
    val url_photo: String?,
    val url_photo_x2: String?,
    val type: String,
    val goto_id: Long?
)
