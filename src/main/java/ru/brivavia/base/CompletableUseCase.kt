package ru.brivavia.base

import io.reactivex.Completable

abstract class CompletableUseCase<in P> : UseCase<Completable, P> {

    abstract override fun execute(params: P): Completable

    /** For use cases that take no parameters (P is Void?). */
    @Suppress("UNCHECKED_CAST")
    fun execute(): Completable = execute(null as P)
}
