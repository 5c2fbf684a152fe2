package ru.brivavia.data.users

import org.threeten.bp.LocalDate

import ru.brivavia.Image
import ru.brivavia.group.GroupParticipants
import ru.brivavia.network.response.UserResponse
import ru.brivavia.network.response.group.GroupParticipantsResponse
import ru.brivavia.users.User

/**
 * Each participant goes through UserResponse.User.toModel(); loadMoreUrl is passed on unchanged.
 */
fun GroupParticipantsResponse.toModel(): GroupParticipants = GroupParticipants(
    users = this.users.map { it.toModel() },
    loadMoreUrl = this.loadMoreUrl)

/**
 * Missing image URLs fall back to the photo fields. For example, thumbnail_url null and photo "a"
 * gives thumbnail "a". The large photo prefers photoX2, then photo. thumbnailUrl and
 * thumbnailX2Url keep the raw values without fallback.
 */
fun UserResponse.User.toModel(): User {
    // birth_date must be ISO (e.g. "1990-05-17"), or LocalDate.parse throws. Null badges and
    // edit-field lists become empty lists.
    return User(
        id = this.id,
        login = this.login,
        active = this.is_active,
        image = Image(
            thumbnail_url = thumbnail_url ?: photo,
            thumbnail_x2_url = thumbnail_x2_url ?: photoX2,
            photo_large_url = photo_large_url ?: photoX2 ?: photo
        ),
        fullName = this.full_name,
        fullNameShort = this.full_name_short,
        mainAlias = this.main_alias,
        birthDate = this.birth_date?.let { LocalDate.parse(it) },
        reputation = User.Reputation(
            expPoints = this.exp_points,
            expLevel = this.exp_level
        ),
        info = User.Info(
            aboutMe = this.about_me,
            education = this.education,
            hobby = this.hobby,
            workExperience = this.work_experience,
            subdivisionTitle = this.subdivision_title,
            roomLocation = this.room_location,
            position = this.position,
            region = this.region
        ),
        contacts = User.Contacts(
            email = this.contacts.email,
            googleTalk = this.contacts.google_talk,
            icq = this.contacts.icq,
            phoneMobile = this.contacts.phone_mobile,
            phoneWork = this.contacts.phone_work,
            skype = this.contacts.skype,
            twitter = this.contacts.twitter
        ),
        badges = this.badges?.map { User.Badge(id = it.id, count = it.count, icon = it.icon) }
            ?: emptyList(),
        settings = User.EditSettings(
            allowToEditFields = this.allow_to_edit_fields ?: emptyList(),
            disallowToEditFields = this.disallow_to_edit_fields ?: emptyList()
        ),
        isFollowedByCurrentUser = this.is_followed_by_current_user,
        defaultFeedType = this.default_feed_type,
        canUploadVideo = this.can_upload_video,
        thumbnailX2Url = this.thumbnail_x2_url,
        thumbnailUrl = this.thumbnail_url
    )
}
