package ru.brivavia.notifications

import io.reactivex.Observable
import ru.brivavia.base.ObservableUseCase

/**
 * Emits the unread count each time a fetch changes it.
 */
class ObserveUnreadNotificationsCount(
    private val notificationsDataSource: NotificationsDataSource
) : ObservableUseCase<Int, Void?>() {
    override fun execute(params: Void?): Observable<Int> = notificationsDataSource.observeUnreadCount()
}
