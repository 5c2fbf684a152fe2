/*
 * Sends events only to current subscribers; each observer filters them by class.
 */
package ru.brivavia.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxBus<T : Any> {

    /**
     * The subject is serialized, so send may be called from several threads.
     */
    private val bus = PublishSubject.create<T>().toSerialized()

    fun send(event: T) = bus.onNext(event)

    fun <E : T> observeEvents(cls: Class<E>): Observable<E> = bus.ofType(cls)
}
