package ru.brivavia.data.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.notifications.NotificationsDataSource

/**
 * Takes no input, so params is ignored and may be null.
 */
class UnregisterDeviceForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<Void?>() {

    override fun execute(params: Void?): Completable {
        return notificationDataSource.unregisterDevice()
    }
}
