/*
 * Notification access and device registration used by the use cases; every member returns an Rx
 * type except getUnreadCount, which answers synchronously, and read takes any number of
 * notifications.
 */
package ru.brivavia.notifications

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

interface NotificationsDataSource {
    fun fetch(): Completable
    fun load(): Single<List<Notification>>
    fun read(vararg notifications: Notification): Completable
    fun clear(): Completable
    fun getUnreadCount(): Int
    fun observeUnreadCount(): Observable<Int>
    fun isDeviceRegistered(): Single<Boolean>
    fun setDeviceRegisteredStatus(isRegistered: Boolean): Completable
    fun registerDevice(token: String): Completable
    fun unregisterDevice(): Completable
}
