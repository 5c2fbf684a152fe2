package ru.brivavia.network.requests

/**
 * groupId is null for a post outside any group; attachmentIds joins the uploaded file ids with ", ".
 */
class CreatePublicationRequest(
    val groupId: Long?,
    val text: String,
    val attachmentIds: String?
)
