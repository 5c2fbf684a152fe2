/*
 * Body for adding a comment, with its attachment ids, to post postId.
 */
package ru.brivavia.network.requests

class CreateCommentRequest(
    val postId: Long,
    val text: String,
    val attachmentIds: String
)
