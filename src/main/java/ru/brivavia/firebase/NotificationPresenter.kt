/*
 * Performs the data work for CloudMessagingService on the calling thread: the login check, loading
 * settings and the user, reading a group's notification state and refreshing notifications. Each
 * step blocks with blockingGet or blockingAwait, and all but the login check catch and log
 * exceptions instead of throwing. Results go back through View, so onDataLoaded and
 * prepareNotification run inside these calls. Only increaseSavedMessengerPushes runs
 * asynchronously.
 */
package ru.brivavia.firebase

import com.google.firebase.messaging.RemoteMessage

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction

import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.RxSchedulers
import ru.brivavia.group.notifications.GetGroupNotificationState
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.SaveMessengerPushes
import ru.brivavia.messenger.SavedPushes
import ru.brivavia.notifications.FetchNotifications
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class NotificationPresenter(private val view: View,
                            private val isLoggedIn: CheckUserLoggedIn,
                            private val getAllSettingsUseCase: GetAllSettingsUseCase,
                            private val getMyUser: GetMyUser,
                            private val fetchNotifications: FetchNotifications,
                            private val getGroupNotificationState: GetGroupNotificationState,
                            private val getSavedMessengerPushes: GetSavedMessengerPushes,
                            private val saveMessengerPushes: SaveMessengerPushes,
                            private val rxSchedulers: RxSchedulers,
                            @param:UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * Not wrapped in try, so a failing check throws into onMessageReceived.
     */
    fun isUserLoggedIn(): Boolean {
        return isLoggedIn.execute(null).blockingGet()
    }

    /**
     * zip waits for both settings and the user and emits them as one pair; an error from either
     * source or from the view callback is logged and the message is dropped.
     */
    fun loadNotificationData(remoteMessage: RemoteMessage?) {
        try {
            val dataObs = Single.zip(
                    getAllSettingsUseCase.execute(null),
                    getMyUser.execute(null),
                    BiFunction<AllSettings, User, Pair<AllSettings, User>> { settings, user -> Pair(settings, user) }
            )

            val result = dataObs.blockingGet()
            view.onDataLoaded(result.first, result.second, remoteMessage)
        } catch (e: Exception) {
            Timber.e(e)
        }

    }

    fun fetchNotifications() {
        try {
            fetchNotifications.execute(null).blockingAwait()
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    /**
     * A disabled group produces no notification, but the notification list is still refreshed.
     */
    fun checkGroupId(groupId: Long, data: Map<String, String>, settings: AllSettings) {
        try {
            val isNotificationForGroupEnabled = getGroupNotificationState.execute(groupId).blockingGet()
            if (isNotificationForGroupEnabled) {
                view.prepareNotification(data, settings)
            } else {
                fetchNotifications()
            }
        } catch (e: Exception) {
            Timber.e(e)
        }

    }

    /**
     * Reads the stored count and saves it plus one, e.g. 4 becomes 5; the subscription starts on
     * the UI scheduler, and downstream work, including the save, runs on the io scheduler.
     */
    fun increaseSavedMessengerPushes() {
        getSavedMessengerPushes
                .execute(null)
                .observeOn(rxSchedulers.io)
                .subscribeOn(uiScheduler)
                .flatMapCompletable { savedPushes -> saveMessengerPushes.execute(SaveMessengerPushes.Params(SavedPushes(savedPushes.count + 1))) }
                .subscribe({ }, { e -> Timber.e(e) })
    }

    interface View {
        fun onDataLoaded(settings: AllSettings, myUser: User, remoteMessage: RemoteMessage?)
        fun prepareNotification(data: Map<String, String>, settings: AllSettings)
    }

    /**
     * Nothing starts here; all work happens when the service calls in.
     */
    override fun start() {}
}
