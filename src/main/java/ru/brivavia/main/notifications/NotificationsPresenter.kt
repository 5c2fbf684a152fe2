/*
 * Runs a notifications screen. On start it shows any cached list from NotificationsBase, then
 * loads notifications through the use cases, fetching first when the loaded list is empty. It
 * reloads whenever the unread-count stream emits. Each successful load or refresh is written back
 * to the cache and passed to the View on the UI scheduler, and every subscription is added to the
 * inherited subscriptions container. It also cancels posted system notifications and routes
 * private-message taps to the messenger app or a messenger tab.
 */
package ru.brivavia.main.notifications

import android.app.NotificationManager
import io.reactivex.Scheduler
import io.reactivex.Single
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.databases.NotificationsBase
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.LoadNotifications
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class NotificationsPresenter(
        val view: View,
        private val loadNotifications: LoadNotifications,
        private val fetchNotifications: FetchNotifications,
        private val observeUnreadNotificationsCount: ObserveUnreadNotificationsCount,
        private val checkIsMessengerInstalled: CheckIsMessengerInstalled,
        private val getMessengerPackage: GetMessengerPackage,
        @UiThread private val uiScheduler: Scheduler,
        private val manager: NotificationManager
) : SubscriptionsPresenter() {
    interface View {
        fun showProgress()

        fun hideProgress()

        fun onLoaded(notifications: List<Notification>)

        fun onRead(notification: Notification)

        fun showError(message: String?)

        fun gotoMessengerTab()

        fun openMessenger(packageName: String)
    }

    /**
     * Created here rather than injected. It is read once in loadFromDatabase and written after
     * every successful load or refresh.
     */
    private val notificationsBase = NotificationsBase()

    /**
     * The cached list is requested before load shows progress, so stored data can appear while
     * loading runs. The unread-count subscription then triggers further loads.
     */
    override fun start() {
        loadFromDatabase()
        load()
        subscribeToNotificationCount()
        clear()
    }

    /**
     * Cancels every notification this app's NotificationManager has posted, since the user is now
     * viewing the list.
     */
    fun clear() {
        manager.cancelAll()
    }

    private fun loadFromDatabase() {
        // When nothing is cached, this step is skipped and the view waits for the result of load.
        if (notificationsBase.isContentAvailable()) {
            subscriptions.plusAssign(notificationsBase
                    .getResponse()
                    .observeOn(uiScheduler)
                    .doOnSuccess { view.hideProgress() }
                    .doOnError { processError(it) }
                    .subscribe({ view.onLoaded(it) }, { processError(it) }))
        }
    }

    private fun load() {
        // Progress is hidden only in doOnSuccess, so after an error the view gets showError
        // without a hideProgress call.
        view.showProgress()
        subscriptions.plusAssign(loadNotifications
                .execute(null)
                .flatMap { t ->
                    // Nothing stored locally yet: fetch from the server, then load again
                    if (t.isEmpty()) {
                        Timber.i("T is empty")
                        // andThen subscribes to the second load only after the fetch completes. If
                        // the store is still empty, that empty list is what the view receives.
                        fetchNotifications.execute(null).andThen(loadNotifications.execute(null))
                    } else {
                        Timber.i("T is not empty")
                        Single.just(t)
                    }

                }
                .observeOn(uiScheduler)
                .doOnSuccess { view.hideProgress() }
                .doOnError { processError(it) }
                .subscribe({
                    // The cache is updated before the view, so the next start shows this list.
                    notificationsBase.saveResponse(it).subscribe()
                    view.onLoaded(it)
                }, { processError(it) }))
    }

    private fun subscribeToNotificationCount() {
        subscriptions.plusAssign(observeUnreadNotificationsCount
                .execute(null)
                .observeOn(uiScheduler)
                .subscribe { load() }
        )
    }

    private fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    /**
     * Unlike load, this always fetches first and never calls showProgress.
     */
    fun refresh() {
        subscriptions.plusAssign(fetchNotifications.execute(null)
                .andThen(loadNotifications.execute(null))
                .observeOn(uiScheduler)
                .doOnSuccess { view.hideProgress() }
                .doOnError { processError(it) }
                .subscribe({
                    notificationsBase.saveResponse(it).subscribe()
                    view.onLoaded(it)
                }, { processError(it) })
        )
    }

    fun open(notification: Notification) {
        view.onRead(notification)
    }

    fun onPrivateMessageClick() {
        subscriptions.plusAssign(checkIsMessengerInstalled
                .execute(null)
                .observeOn(uiScheduler)
                .subscribe({
                    // True opens the messenger app by its package name. False sends the user to
                    // the in-app messenger tab.
                    if (it) {
                        openMessenger()
                    } else {
                        view.gotoMessengerTab()
                    }
                }, { Timber.e(it) }))
    }

    private fun openMessenger() {
        // No observeOn is applied here, so openMessenger is called on whatever thread this Single
        // emits on.
        subscriptions.plusAssign(getMessengerPackage
                .execute(null)
                .subscribe({ view.openMessenger(it) }, { Timber.e(it) }))
    }
}
