/*
 * Decides where the app goes after the splash screen. start waits one second, then checks whether
 * a user is logged in. A logged-in user goes to push handling when the launch carried notification
 * data with a message type, otherwise to main or onboarding. A logged-out user is sent to email,
 * companion or plain login. handleIntentWithData is a separate entry point that logs in through
 * the companion with the passed credentials, then fetches and saves the user before opening main;
 * all async work is added to the shared subscriptions from SubscriptionsPresenter.
 */
package ru.brivavia.splash

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.threeten.bp.LocalDateTime
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthDataSource
import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.auth.LoginByCompanion
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.firebase.helper.AbstractPushNavigator
import ru.brivavia.firebase.helper.PushNavigatorFactory
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.notifications.Notification
import ru.brivavia.notifications.ReadNotification
import ru.brivavia.onboarding.OnboardingPresenter
import ru.brivavia.users.User
import ru.brivavia.users.UsersDataSource
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber
import java.util.concurrent.TimeUnit

class SplashPresenter(
    private val view: View,
    private val usersDataSource: UsersDataSource,
    private val authDataSource: AuthDataSource,
    private val notificationData: Map<String, String>?,
    private val readNotification: ReadNotification,
    private val checkUserLoggedIn: CheckUserLoggedIn,
    private val checkIfMessengerInstalled: CheckIsMessengerInstalled,
    private val loginByCompanion: LoginByCompanion,
    @param:UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Navigation callbacks; each decision path below ends by calling one of them.
     */
    interface View {
        fun goToOnboarding()
        fun goToProcessNotification(navigator: AbstractPushNavigator, notificationData: Map<String, String>)
        fun goToMain()
        fun goToLogin()
        fun goToEmailLogin()
        fun goToCompanionLogin()
    }

    override fun start() {
        // The timer emits once after SPLASH_DELAY (1) seconds, on the Android main thread, and
        // only then starts the login check.
        subscriptions += Observable.timer(SPLASH_DELAY, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                checkIfUserLoggedIn()
            }
    }

    private fun checkIfUserLoggedIn() {
        // Called with null params; true means logged in, and a pending push takes priority over
        // the main or onboarding route. Errors are only logged, so no navigation happens.
        subscriptions += checkUserLoggedIn.execute(null)
            .observeOn(uiScheduler)
            .subscribe({
                if (it) {
                    if (!processedPush()) {
                        goToNext()
                    }
                } else {
                    userIsNotLoggedHandler()
                }
            }, {
                Timber.e(it)
            })
    }

    private fun userIsNotLoggedHandler() {
        // The MainApp flag selects email login; otherwise the route depends on whether the
        // messenger is installed.
        val shouldOpenEmailLogin = MainApp.shouldOpenEmailLogin()
        if (shouldOpenEmailLogin) {
            view.goToEmailLogin()
        } else if (!shouldOpenEmailLogin) {
            checkIfMessengerInstalled()
        }
    }

    private fun checkIfMessengerInstalled() {
        // The check runs on the io scheduler and its result arrives on uiScheduler; true opens
        // companion login, false opens plain login.
        subscriptions += checkIfMessengerInstalled.execute(null)
            .observeOn(uiScheduler)
            .subscribeOn(Schedulers.io())
            .subscribe({
                when (it) {
                    true -> view.goToCompanionLogin()
                    false -> view.goToLogin()
                    else -> { }
                }
            }, {
                Timber.e(it)
            })
    }

    fun handleIntentWithData(json: String, token: String, baseUrl: String, apiUrl: String?) {
        Timber.i("User: $json, token: <hidden>, url: $baseUrl, api: $apiUrl")

        val user = User.fromJson(json)
        // The user is fetched by id, saved and main opened only after companion login succeeds; a
        // failure at either step is only logged. No observeOn is applied, so goToMain runs on
        // whatever thread getUser emits on.
        subscriptions += loginByCompanion.execute(LoginByCompanion.Params(baseUrl, apiUrl, user, token))
            .subscribe({
                subscriptions += usersDataSource.getUser(user.id).subscribe({
                    authDataSource.saveUser(it)
                    view.goToMain()
                }, { Timber.e(it) })
            }, {
                Timber.e(it)
            })
    }

    fun handleIntentWithoutData() {
        view.goToLogin()
    }

    private fun goToNext() {
        // Main when checkIfNoFeatures returns true, onboarding otherwise.
        if (OnboardingPresenter.checkIfNoFeatures()) {
            view.goToMain()
        } else {
            view.goToOnboarding()
        }
    }

    // Returns true when the launch came from a push notification and it is being handled.
    private fun processedPush(): Boolean {
        // A null message type means there is no push to handle.
        val type = AbstractPushNavigator.getGcmMessageType(notificationData)
        Timber.d("processedPush:: type = " + type)
        if (type != null) {
            val pushNavigator = PushNavigatorFactory.create(type)
            // The notification is marked read first, and doAfterTerminate opens push navigation
            // after either success or error, so a failed read still navigates. The method returns
            // true at once, before the read finishes.
            subscriptions += readNotification.execute(ReadNotification.Params(convertNotificationDataToNotification()))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.goToProcessNotification(pushNavigator, notificationData!!) }
                .subscribe({}, { Timber.e(it) })
            return true
        }
        return false
    }

    private fun convertNotificationDataToNotification(): Notification {
        val data = notificationData!!
        // notification_id and text must be present (getValue throws otherwise), and the id must
        // parse as a Long; url and recipient_id may be absent. The date is the current time, not a
        // value from the payload.
        val id = data.getValue("notification_id").toLong()
        val date = LocalDateTime.now()
        val text = data.getValue("text")
        val url = data["url"]
        val gcmMessageType = AbstractPushNavigator.getGcmMessageType(notificationData)!!
        val recipientId = data["recipient_id"]?.toLong()
        return Notification(id, date, false, text, url, null, gcmMessageType, recipientId)
    }

    companion object {
        private const val SPLASH_DELAY = 1L
    }
}
