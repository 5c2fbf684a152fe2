/*
 * Marks one notification as read, then emits a copy with isRead set to true only after read
 * completes, leaving the passed object unchanged.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class ReadNotification(
    private val notificationsDataSource: NotificationsDataSource
) : SingleUseCase<Notification, ReadNotification.Params>() {
    class Params(val notification: Notification)

    override fun execute(params: Params): Single<Notification> =
        notificationsDataSource
            .read(params.notification)
            .andThen(Single.just(params.notification.copy(isRead = true)))
}
