/*
 * Wraps the data source's blocking unread count in a Single, and fromCallable delays the call
 * until subscription.
 */
package ru.brivavia.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetUnreadNotificationsCount(
    private val notificationsDataSource: NotificationsDataSource
) : SingleUseCase<Int, Void?>() {
    override fun execute(params: Void?): Single<Int> =
        Single.fromCallable { notificationsDataSource.getUnreadCount() }
}
