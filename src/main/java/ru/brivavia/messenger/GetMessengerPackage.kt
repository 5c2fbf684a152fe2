/*
 * Emits the messenger's package name straight from the data source; params is ignored.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetMessengerPackage(private val dataSource: MessengerDataSource) : SingleUseCase<String, Void?>() {

    override fun execute(params: Void?): Single<String> = dataSource.getMessengerPackage()
}
