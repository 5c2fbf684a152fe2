/*
 * Marks all unread notifications as read: it loads the list, passes those with isRead false to a
 * single read call, then subscribes to fetch.
 */
package ru.brivavia.notifications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class ReadAllNotification(
    private val notificationsDataSource: NotificationsDataSource
) : CompletableUseCase<Void?>() {
    override fun execute(params: Void?): Completable =
        notificationsDataSource.load()
            .flatMapCompletable { notifications ->
                val unreadNotifications = notifications.filter { !it.isRead }.toTypedArray()
                // With nothing unread, read is skipped and the chain goes straight on to fetch.
                if (unreadNotifications.isNotEmpty()) {
                    notificationsDataSource.read(*unreadNotifications)
                } else {
                    Completable.complete()
                }
            }.andThen(notificationsDataSource.fetch())
}
