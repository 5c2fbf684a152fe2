/*
 * Runs the RestorePassword use case and reports its outcome to the View. Results are delivered on
 * the UI scheduler, and the subscription is kept in the subscriptions collection inherited from
 * SubscriptionsPresenter.
 */
package ru.brivavia.auth.restore

import io.reactivex.Scheduler

import ru.brivavia.auth.RestorePassword
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class RestorePasswordPresenter(private val view: View,
                               private val restorePassword: RestorePassword,
                               @UiThread
                               private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    fun restorePassword(networkUrl: String, login: String) {
        // Hops to uiScheduler so that both view callbacks touch widgets only on the UI thread.
        subscriptions += restorePassword.execute(RestorePassword.Params(networkUrl, login))
                .observeOn(uiScheduler)
                .subscribe({
                    view.showSuccessRestoredDialog()
                }, {
                    Timber.e(it)
                    // Passes the exception message through as it is, which may be null.
                    view.showError(it.message)
                })
    }

    override fun start() {}

    interface View {
        fun showSuccessRestoredDialog()
        fun showError(message: String?)
    }
}
