/*
 * Use case that passes the SavedPushes inside Params to the data source and completes when that
 * save completes.
 */
package ru.brivavia.messenger

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SaveMessengerPushes (
        private val dataSource: MessengerDataSource
) : CompletableUseCase<SaveMessengerPushes.Params>() {

    override fun execute(params: SaveMessengerPushes.Params): Completable {
        return dataSource.saveMessengerPushes(params.savedPushes)
    }

    /**
     * The wrapped value may be null and is forwarded unchanged.
     */
    class Params(val savedPushes: SavedPushes?)
}
