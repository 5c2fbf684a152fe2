/*
 * Use case with no parameters that returns the saved messenger pushes straight from the data
 * source.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetSavedMessengerPushes(
        private val dataSource: MessengerDataSource
) : SingleUseCase<SavedPushes, Void?>() {

    override fun execute(params: Void?): Single<SavedPushes> {
        return dataSource.getMessengerPushes()
    }
}
