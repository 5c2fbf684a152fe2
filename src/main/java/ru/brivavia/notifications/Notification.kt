/*
 * Immutable notification model in which url, photo and gotoId may be null, and copy is used to
 * flip isRead.
 */
package ru.brivavia.notifications

import org.threeten.bp.LocalDateTime
import ru.brivavia.Image

data class Notification(
    val id: Long,
    val modificationDate: LocalDateTime,
    val isRead: Boolean,
    val messageHtml: String,
    val url: String?,
    val photo: Image?,
    val type: String,
    val gotoId: Long?
)
