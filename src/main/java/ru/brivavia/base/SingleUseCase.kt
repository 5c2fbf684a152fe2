package ru.brivavia.base

import io.reactivex.Single

abstract class SingleUseCase<T, in P> : UseCase<Single<T>, P> {

    abstract override fun execute(params: P): Single<T>

    /** For use cases that take no parameters (P is Void?). */
    @Suppress("UNCHECKED_CAST")
    fun execute(): Single<T> = execute(null as P)
}
