package ru.brivavia.network.requests

/**
 * assignToUserIds joins the ids of the thanked users with ", ".
 */
class CreateBadgePublicationRequest(
    val badgeId: Long,
    val text: String,
    val assignToUserIds: String
)
