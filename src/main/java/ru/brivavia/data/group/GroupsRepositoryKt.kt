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
 * The response lists are crossed over: added_to_group fills invitedToGroup, and invited_to_group
 * fills notInvitedToGroup. A missing list stays null rather than becoming empty.
 */
fun AddedParticipantsResponse.toModel(): AddedParticipants =
    AddedParticipants(
        invitedToGroup = added_to_group?.map(UserResponse.User::toModel),
        notInvitedToGroup = invited_to_group?.map(UserResponse.User::toModel),
    )

/**
 * The model's photo_file_url takes the large image, and photo_file_small_url takes the plain one.
 * Stats is always created, and its fields are null when the response has no stats.
 */
fun GroupsResponse.Group.toModel(): Group {

    return Group(
        id = id,
        createdAt = createdAt,
        web_url = web_url,
        url = url,
        main_alias = main_alias,
        title = title,
        description = description,
        type = GroupType.parse(type),
        creator = Group.Creator(created_by_user_id, Image(photo_file_url, photo_file_url, photo_file_url_large)),
        photo_file_small_url = photo_file_url,
        photo_file_url = photo_file_url_large,
        photo_file_url_original = photo_file_url_original,
        is_joined_by_current_user = is_joined_by_current_user,
        only_group_admin_can_create_posts = only_group_admin_can_create_posts,
        stats = Group.Stats(
            members = stats?.members,
            messages = stats?.messages,
        ),
    )
}
