/*
 * Drives the main screen's badges, starting tab and the jump to the messenger app. start sets up
 * every stream and adds it to the shared subscriptions container, so stopping depends on that
 * container. The messenger badge has two sources, chosen by whether networkSettings.apiUrl is
 * null: saved push counts, or a reload of unread messages on bus events.
 * readAllNotificationsAfterTimeout keeps only the newest timer through readAllDisposable.
 * onMessengerTabSelected acts only in companion mode, where it resets the saved pushes and then
 * asks the view to open the installed app.
 */
package ru.brivavia.main

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.feed.GetLastChosenFeed
import ru.brivavia.feed.SaveLastChosenFeed
import ru.brivavia.main.popups.GooglePlayController
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.GetUnreadMessages
import ru.brivavia.messenger.ObserveUnreadMessengerNotificationsCount
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.SavedPushes
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.MessageReadEvent
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.notifications.GetUnreadNotificationsCount
import ru.brivavia.notifications.ObserveUnreadNotificationsCount
import ru.brivavia.notifications.ReadAllNotification
import ru.brivavia.utils.RxBus
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Tab badges, the last chosen tab, the "rate us" popup and the jump to the companion messenger
 * app of the main screen.
 */
class MainPresenter(
    private val view: View,
    private val getUnreadNotificationsCount: GetUnreadNotificationsCount,
    private val observeUnreadNotificationsCount: ObserveUnreadNotificationsCount,
    private val readAllNotification: ReadAllNotification,
    private val fetchNotifications: FetchNotifications,
    private val checkIsMessengerInstalled: CheckIsMessengerInstalled,
    private val getSavedMessengerPushes: GetSavedMessengerPushes,
    private val getMessengerPackage: GetMessengerPackage,
    private val saveMessengerPushes: SaveMessengerPushes,
    private val observeUnreadMessengerNotificationsCount: ObserveUnreadMessengerNotificationsCount,
    private val getLastChosenFeed: GetLastChosenFeed,
    private val saveLastChosenFeed: SaveLastChosenFeed,
    private val googlePlayController: GooglePlayController,
    private val networkSettings: NetworkSettings,
    private val getUnreadMessages: GetUnreadMessages,
    private val authDataSource: AuthDataSource,
    @UiThread private val uiScheduler: Scheduler,
    private val globalBus: RxBus<Any>
) : SubscriptionsPresenter() {

    interface View {
        fun setPosition(position: Int)
        fun openMessenger(packageName: String)
        fun showNotificationCount(count: Int)
        fun showMessengerNotificationCount(count: Int)
        fun showProgress()
        fun hideProgress()
    }

    /**
     * The pending delayed read-all, if any; kept so that a later call can take it out of
     * subscriptions before it schedules a new one.
     */
    private var readAllDisposable: Disposable? = null

    /**
     * Without an apiUrl the chat is the companion app, whose unread count is the number of saved
     * private-message pushes; otherwise it is the number of unread in-app chats.
     */
    private val isCompanionMessenger: Boolean
        get() = networkSettings.apiUrl == null

    override fun start() {
        // The one-shot count fills the badge at once, and the observed stream below keeps it
        // current; both feed the same view method.
        subscriptions += getUnreadNotificationsCount.execute(null)
            .observeOn(uiScheduler)
            .subscribe(view::showNotificationCount) { Timber.e(it) }
        subscriptions += observeUnreadNotificationsCount.execute(null)
            .observeOn(uiScheduler)
            .subscribe(view::showNotificationCount) { Timber.e(it) }

        if (isCompanionMessenger) {
            // The badge shows the count field of the saved pushes.
            subscriptions += getSavedMessengerPushes.execute(null)
                .observeOn(uiScheduler)
                .subscribe({ view.showMessengerNotificationCount(it.count) }, { Timber.e(it) })
            subscriptions += observeUnreadMessengerNotificationsCount.execute(null)
                .observeOn(uiScheduler)
                .subscribe(view::showMessengerNotificationCount) { Timber.e(it) }
        } else {
            // Gives the initial count; the two bus streams below only trigger reloads and never
            // carry the count themselves.
            loadUnreadMessages()
            // Another user's new message, or this user reading a chat elsewhere, changes the count
            subscriptions += globalBus.observeEvents(MessageModel::class.java)
                .filter { it.authorId != authDataSource.myUserId() }
                .subscribe({ loadUnreadMessages() }, { Timber.e(it) })
            subscriptions += globalBus.observeEvents(MessageReadEvent::class.java)
                .filter { it.userId == authDataSource.myUserId() }
                .subscribe({ loadUnreadMessages() }, { Timber.e(it) })
        }

        // Asks for the stored tab with MainPagerAdapter.PUBLICATIONS_POS as the parameter and
        // moves the pager to the result.
        subscriptions += getLastChosenFeed.execute(MainPagerAdapter.PUBLICATIONS_POS)
            .observeOn(uiScheduler)
            .subscribe(view::setPosition) { Timber.e(it) }

        // Called last, after every stream is subscribed; the controller decides whether the popup
        // appears.
        googlePlayController.showPopupIfNeeded()
    }

    /**
     * Each call adds one more subscription to the container, and the badge shows the size of the
     * returned list, so a list of three messages shows 3.
     */
    private fun loadUnreadMessages() {
        subscriptions += getUnreadMessages.execute(null)
            .observeOn(uiScheduler)
            .subscribe({ view.showMessengerNotificationCount(it.size) }, { Timber.e(it) })
    }

    /**
     * Marks all notifications read after READ_ALL_DELAY_S seconds; a later call restarts the wait.
     */
    fun readAllNotificationsAfterTimeout() {
        readAllDisposable?.let { subscriptions.remove(it) }
        // Completable.timer runs on RxJava's computation scheduler by default. For example, calls
        // at 0 s and 2 s leave only the second timer, so the read-all runs at about 5 s. Without
        // the remove above, both timers would fire.
        val disposable = Completable.timer(READ_ALL_DELAY_S, TimeUnit.SECONDS)
            .andThen(readAllNotification.execute(null))
            .subscribe({ Timber.i("All notifications are read") }, { Timber.e(it) })
        readAllDisposable = disposable
        subscriptions += disposable
    }

    fun saveLastChosenFeed(position: Int) {
        // Fire-and-forget: on failure the error is only logged and no view method is called.
        subscriptions += saveLastChosenFeed.execute(position)
            .subscribe({}, { Timber.e(it) })
    }

    fun fetchNotifications() {
        // Fire-and-forget like saveLastChosenFeed; any new count arrives through the observed
        // stream subscribed in start.
        subscriptions += fetchNotifications.execute(null)
            .subscribe({}, { Timber.e(it) })
    }

    /**
     * In companion mode an installed messenger app is opened instead of the tab, and its saved
     * pushes count as seen. Otherwise the tab stays.
     */
    fun onMessengerTabSelected() {
        // With an in-app chat there is nothing to open, so the tab just shows.
        if (!isCompanionMessenger) return
        // If the app is missing, the filter leaves an empty Maybe, so no progress is shown and
        // nothing opens; doFinally still calls hideProgress. The saved count is reset to
        // SavedPushes(0) before the view opens the app, and toSingleDefault passes the package
        // name through that save. The second observeOn returns to the UI thread after the package
        // lookup and the save.
        subscriptions += checkIsMessengerInstalled.execute(null)
            .filter { it }
            .observeOn(uiScheduler)
            .doOnSuccess { view.showProgress() }
            .flatMapSingleElement { getMessengerPackage.execute(null) }
            .flatMapSingleElement { packageName ->
                saveMessengerPushes.execute(SaveMessengerPushes.Params(SavedPushes(0)))
                    .toSingleDefault(packageName)
            }
            .observeOn(uiScheduler)
            .doFinally { view.hideProgress() }
            .subscribe(view::openMessenger) { Timber.e(it) }
    }

    private companion object {
        /**
         * In seconds, because it is used with TimeUnit.SECONDS.
         */
        const val READ_ALL_DELAY_S = 3L
    }
}
