package ru.brivavia.feed

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The feed the user chose last, remembered on the device.
 */
interface LastChosenFeedSource {
    fun saveLastChosenFeed(id: Int): Completable
    fun getLastChosenFeed(defaultFeedId: Int): Single<Int>
}
