package ru.brivavia.data.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.notifications.NotificationsDataSource

/**
 * Passes the push token straight to the data source.
 */
class RegisterDeviceForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<String>() {

    override fun execute(params: String): Completable {
        return notificationDataSource.registerDevice(params)
    }
}
