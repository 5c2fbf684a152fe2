@file:JvmName("GroupsRepositoryKt")

package ru.brivavia.data.group

import ru.brivavia.Image
import ru.brivavia.data.users.toModel
import ru.brivavia.group.AddedParticipants
import ru.brivavia.group.Group
import ru.brivavia.group.GroupType
import ru.brivavia.network.response.UserResponse
import ru.brivavia.network.response.group.AddedParticipantsResponse
import ru.brivavia.network.response.group.GroupsResponse

/**
 * A missing list stays null rather than becoming empty.
 */
fun AddedParticipantsResponse.toModel(): AddedParticipants =
    AddedParticipants(
        addedToGroup = added_to_group?.map(UserResponse.User::toModel),
        invitedToGroup = invited_to_group?.map(UserResponse.User::toModel),
    )

/**
 * The model's photoFileUrlLarge takes the large image, and photoFileUrl takes the plain one.
 * Stats is always created, and its fields are null when the response has no stats.
 */
fun GroupsResponse.Group.toModel(): Group {

    return Group(
        id = id,
        createdAt = createdAt,
        webUrl = web_url,
        url = url,
        mainAlias = main_alias,
        title = title,
        description = description,
        type = GroupType.parse(type),
        creator = Group.Creator(created_by_user_id, Image(photo_file_url, photo_file_url, photo_file_url_large)),
        photoFileUrl = photo_file_url,
        photoFileUrlLarge = photo_file_url_large,
        photoFileUrlOriginal = photo_file_url_original,
        isJoinedByCurrentUser = is_joined_by_current_user,
        onlyGroupAdminCanCreatePosts = only_group_admin_can_create_posts,
        stats = Group.Stats(
            members = stats?.members,
            messages = stats?.messages,
        ),
    )
}
