/*
 * Holds a list of notifications plus an unread total, read from the total_unread_count JSON key.
 */
package ru.brivavia.network.response.notifications

import ru.brivavia.network.response.BaseResponse

class NotificationListResponse(
    val notifications: List<NotificationResponse>,
    val total_unread_count: Int,
) : BaseResponse()
