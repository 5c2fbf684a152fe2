/*
 * Gathers Rx subscriptions in one CompositeDisposable and disposes of them all on stop; clear
 * keeps the container usable for later additions.
 */
package ru.brivavia.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

abstract class SubscriptionsPresenter : BasePresenter {

    /**
     * Renames the JVM getter so it does not clash with getSubscriptions.
     */
    @get:JvmName("subscriptions")
    protected val subscriptions: CompositeDisposable = CompositeDisposable()

    protected fun getSubscriptions() = subscriptions

    // Add subscription to CompositeDisposable
    operator infix fun CompositeDisposable.plusAssign(subscription: Disposable) {
        add(subscription)
    }

    @JvmName("addTo")
    protected fun plusAssign(subscriptions: CompositeDisposable, subscription: Disposable) = subscriptions.plusAssign(subscription)

    override fun stop() {
        subscriptions.clear()
    }

}
