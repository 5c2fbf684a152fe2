/*
 * Wraps the data source's device-registration check as a single use case that returns one Boolean,
 * and it never reads its nullable Void parameter.
 */
package ru.brivavia.data.notifications

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.notifications.NotificationsDataSource

class IsDeviceRegisteredForPushNotification(private val notificationDataSource :
    NotificationsDataSource
) : SingleUseCase<Boolean, Void?>() {

    override fun execute(params: Void?): Single<Boolean> = notificationDataSource.isDeviceRegistered()
}
