package ru.brivavia.notifications

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

/**
 * Loads the latest notifications from the server into the data source; LoadNotifications reads them.
 */
class FetchNotifications(
    private val notificationsDataSource: NotificationsDataSource
) : CompletableUseCase<Void?>() {
    override fun execute(params: Void?): Completable = notificationsDataSource.fetch()
}
