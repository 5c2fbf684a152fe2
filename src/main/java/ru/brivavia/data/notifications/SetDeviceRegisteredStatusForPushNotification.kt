package ru.brivavia.data.notifications

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase
import ru.brivavia.notifications.NotificationsDataSource

/**
 * Only stores the local flag; no server request is made.
 */
class SetDeviceRegisteredStatusForPushNotification(private val notificationDataSource: NotificationsDataSource) :
    CompletableUseCase<Boolean>() {

    override fun execute(params: Boolean): Completable {
        return notificationDataSource.setDeviceRegisteredStatus(params)
    }
}
