package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * The notifications last fetched; empty before the first fetch.
 */
class LoadNotifications(
    private val notificationsDataSource: NotificationsDataSource
) : SingleUseCase<List<Notification>, Void?>() {
    override fun execute(params: Void?): Single<List<Notification>> = notificationsDataSource.load()
}
