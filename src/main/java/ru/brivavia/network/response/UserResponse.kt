/*
 * Models a single-user response as one user object, with its contacts and badges nested as inner
 * classes that Gson fills by field name. Most field names match the JSON keys in snake_case. The
 * two photo URLs are the exception and are renamed through SerializedName.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

class UserResponse(val user: User) : BaseResponse() {
    /**
     * Gson does not enforce Kotlin nullability, so a missing key still leaves a non-null field
     * such as about_me holding null at runtime.
     */
    class User(
        val id: Long,
        val login: String,
        val external_id: String,
        val created_at: String,
        val is_active: Boolean,
        val web_url: String,
        val url: String,
        val thumbnail_url: String?,
        val thumbnail_x2_url: String?,
        val photo_large_url: String?,
        val full_name: String,
        val full_name_short: String,
        val birth_date: String?,
        val main_alias: String,
        val about_me: String,
        val education: String,
        val hobby: String,
        val work_experience: String,
        val subdivision_title: String?,
        val room_location: String,
        val position: String,
        val region: String,
        val exp_points: Long,
        val exp_level: Long,
        val contacts: ContactsResponse,
        val is_followed_by_current_user: Boolean,
        val allow_to_edit_fields: List<String>?,
        val default_feed_type: String,
        val can_upload_video: Boolean?,
        val disallow_to_edit_fields: List<String>?,
        val badges: List<BadgeResponse>?,
        @SerializedName("url_photo_x2") val photoX2: String?,
        @SerializedName("url_photo") val photo: String?,
    )

    /**
     * Each contact channel is a nullable string, so callers must handle any absent one.
     */
    class ContactsResponse(
        val email: String?,
        val google_talk: String?,
        val icq: String?,
        val phone_mobile: String?,
        val phone_work: String?,
        val skype: String?,
        val twitter: String?,
    )

    /**
     * One badge entry, in which icon may be null and count is an Int.
     */
    class BadgeResponse(
        val id: Long,
        val count: Int,
        val icon: String?,
    )
}
