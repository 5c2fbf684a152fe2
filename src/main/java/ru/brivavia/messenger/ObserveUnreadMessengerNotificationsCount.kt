/*
 * Use case with no parameters that passes on the data source's stream of unread counts, so
 * subscribers get each emitted value.
 */
package ru.brivavia.messenger

import io.reactivex.Observable
import ru.brivavia.base.ObservableUseCase

class ObserveUnreadMessengerNotificationsCount(
        private val dataSource: MessengerDataSource
) : ObservableUseCase<Int, Void?>() {

    override fun execute(params: Void?): Observable<Int> {
        return dataSource.observeUnreadCount()
    }
}
