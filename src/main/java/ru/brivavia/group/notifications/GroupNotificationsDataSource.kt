package ru.brivavia.group.notifications

import io.reactivex.Completable
import io.reactivex.Single

/**
 * Groups whose notifications the user has switched off.
 */
interface GroupNotificationsDataSource {

    fun blockNotifications(groupId: Long): Completable

    fun unBlockNotifications(groupId: Long): Completable

    fun isNotificationForGroupEnabled(groupId: Long): Single<Boolean>

    fun clear(): Completable
}
