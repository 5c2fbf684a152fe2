/*
 * Models a user profile read from JSON with Gson, with nested types for reputation, profile info,
 * contacts, badges and edit permissions. fromJson builds a User from a JSON string and toString
 * writes it back with a default Gson, so both directions use the same field naming: annotated
 * fields take their snake_case key, the rest take the Kotlin property name.
 */
package ru.brivavia.users

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.threeten.bp.LocalDate
import ru.brivavia.Image

data class User(
        val id: Long,
        val login: String?,
        @SerializedName("is_active") val isActive: Boolean,
        val avatar: Image?,
        @SerializedName("full_name") val fullName: String,
        @SerializedName("full_name_short") val shortFullName: String,
        @SerializedName("main_alias") val mainAlias: String,
        val birthday: LocalDate?,
        val reputation: Reputation,
        val info: Info,
        val contacts: Contacts,
        val badges: List<Badge>,
        @SerializedName("edit_settings") val editSettings: EditSettings,
        @SerializedName("is_followed_by_current_user") val isFollowedByCurrentUser: Boolean,
        @SerializedName("default_feed_type") val defaultFeedType: String?,
        @SerializedName("can_upload_video")  val canUploadVideo: Boolean?,
        @SerializedName("url_photo_x2") val photoX2: String?,
        @SerializedName("url_photo") val photo: String?
) {

        companion object {
                const val DEFAULT = ""

                /**
                 * Creates a new default Gson on each call; nested objects and the badges list are
                 * filled from matching JSON keys by reflection.
                 */
                fun fromJson(json: String): User = Gson().fromJson(json, User::class.java)
        }

        /**
         * Replaces the data-class toString, so logging or string interpolation of a User yields
         * its JSON form rather than the generated field listing.
         */
        override fun toString(): String = Gson().toJson(this)

        /**
         * isChosen has no key annotation, so it is read and written as "isChosen"; it is the only
         * var in the file, letting a badge's selection be changed in place.
         */
        data class Badge(
                val id: Long,
                val count: Int,
                @SerializedName("image_url") val imageUrl: String?,
                var isChosen: Boolean = false
        )

        /**
         * Property names here are already snake_case, so they match their JSON keys without
         * annotations.
         */
        data class Contacts(
                val email: String?,
                val google_talk: String?,
                val icq: String?,
                val phone_mobile: String?,
                val phone_work: String?,
                val skype: String?,
                val twitter: String?
        )

        data class Reputation(
                val points: Long,
                val level: Long
        )

        data class EditSettings(
                val allow: List<String>,
                val disallow: List<String>
        )

        data class Info(
                val about: String,
                val education: String,
                val hobby: String,
                @SerializedName("work_experience") val workExperience: String,
                val subdivision: String?,
                @SerializedName("room_location") val roomLocation: String,
                val position: String,
                val region: String
        )
}
