package ru.brivavia.publications

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

/** A plain text post by user 7, created at 10:[minute] on 2020-01-01 UTC. */
fun testPost(id: Long, minute: Int = 0) = Post(
    id = id, title = null, bodyHtml = "Запись $id",
    attachedFiles = Post.AttachedFiles(0, emptyList()),
    likes = Post.Likes(0, emptyList()),
    createdAt = OffsetDateTime.of(2020, 1, 1, 10, minute, 0, 0, ZoneOffset.UTC),
    author = Post.UserShortInfo(7, "Иван Петров", null, null, null),
    viewsCount = 0, sharedMessages = Post.SharedMessages(0, emptyList()),
    comments = Post.Comments(0, emptyList(), null, 0),
    webUrl = "", url = "", messageType = Post.MessageType.TEXT, isManual = false, isEditable = true,
    attachedWikies = Post.AttachedWikies(0, emptyList()),
    group = null, attachedBadge = null, attachedLink = null, pollData = null, topics = null, ccUsers = null,
    isPinned = null, canPinUnpinPost = null, eventData = null, announcementImages = null, ideaData = null
)
