package ru.brivavia.messenger

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single

/**
 * The companion messenger app: whether it is installed, its package, and the pushes counted for it.
 */
interface MessengerDataSource {

    fun observeUnreadCount(): Observable<Int>

    fun saveMessengerPushes(savedPushes: SavedPushes?): Completable

    fun getMessengerPushes(): Single<SavedPushes>

    fun isMessengerInstalled(): Single<Boolean>

    fun getMessengerPackage(): Single<String>
}
