package ru.brivavia.network.requests

/**
 * targetType names what groupId points at ("Group"); a null groupId shares to the author's own feed.
 */
class CreateRepostPublicationRequest(
    val text: String,
    val targetType: String,
    val groupId: Long?,
    val sharedPostId: Long,
    val assignToUserIds: String?
)
