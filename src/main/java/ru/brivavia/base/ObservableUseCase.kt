/*
 * Base for use cases whose result is a stream that can emit many values.
 */
package ru.brivavia.base

import io.reactivex.Observable

abstract class ObservableUseCase<T, in P> : UseCase<Observable<T>, P> {

    abstract override fun execute(params: P): Observable<T>
}
