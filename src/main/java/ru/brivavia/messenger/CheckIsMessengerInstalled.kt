/*
 * Reports whether the companion messenger app is installed by returning the data source's Single
 * as is; it takes no parameters.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class CheckIsMessengerInstalled(private val dataSource: MessengerDataSource) : SingleUseCase<Boolean, Void?>() {

    override fun execute(params: Void?): Single<Boolean> = dataSource.isMessengerInstalled()
}
