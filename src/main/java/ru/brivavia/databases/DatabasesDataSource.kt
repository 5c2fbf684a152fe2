package ru.brivavia.databases

import io.reactivex.Completable

/**
 * An offline cache of server content.
 */
interface DatabasesDataSource {

    fun isContentAvailable(): Boolean

    /**
     * Wipes everything this cache stored, e.g. on logout.
     */
    fun completeDestroy(): Completable
}
