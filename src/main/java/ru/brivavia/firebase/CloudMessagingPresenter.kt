/*
 * Registers the device's Firebase messaging token with the backend and keeps a stored registered
 * flag in step. registerDeviceIfNeed reads that flag and the login state together and calls
 * registerDevice only when the device is unregistered and the user is logged in. registerDevice
 * fetches a token if none is given, then registerDeviceWithToken checks login again, sends the
 * token and stores success or failure as the flag. Rx subscriptions are collected in the inherited
 * subscriptions holder.
 */
package ru.brivavia.firebase

import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import ru.brivavia.auth.CheckUserLoggedIn
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.notifications.IsDeviceRegisteredForPushNotification
import ru.brivavia.data.notifications.RegisterDeviceForPushNotification
import ru.brivavia.data.notifications.SetDeviceRegisteredStatusForPushNotification
import timber.log.Timber

class CloudMessagingPresenter(
        private val isUserLoggedIn: CheckUserLoggedIn,
        private val registerDeviceForPushNotification: RegisterDeviceForPushNotification,
        private val isDeviceRegisteredForPushNotification: IsDeviceRegisteredForPushNotification,
        private val setDeviceRegisteredStatusForPushNotification: SetDeviceRegisteredStatusForPushNotification)
    : SubscriptionsPresenter() {

    /**
     * Zip waits for both Singles; if either fails, the error handler only logs it and no
     * registration is attempted.
     */
    fun registerDeviceIfNeed() {
        subscriptions +=
                Single.zip(isDeviceRegisteredForPushNotification.execute(null),
                        isUserLoggedIn.execute(null),
                        BiFunction<Boolean, Boolean, kotlin.Pair<Boolean, Boolean>> { registered, loggedIn -> Pair(registered, loggedIn) })
                        .observeOn(Schedulers.io())
                        .subscribe({
                            val registerRequired = !it.first
                            // Example: registered=false and loggedIn=true give
                            // registerRequired=true, so registration runs; registered=true skips
                            // it whatever the login state.
                            if (registerRequired && it.second) {
                                registerDevice()
                            }
                            Timber.i("Register required - " + registerRequired)
                            Timber.i("User available - " + it.second)
                        }, { Timber.e(it) })
    }

    /**
     * A null token starts an asynchronous Firebase instance-id lookup; only the success listener
     * continues, so a failed lookup registers nothing.
     */
    fun registerDevice(token: String? = null) {
        if (token == null) {
            val firebaseInstance = FirebaseInstanceId.getInstance()
            firebaseInstance.instanceId.addOnSuccessListener { instanceIdResult ->
                val currentToken = instanceIdResult.token
                registerDeviceWithToken(currentToken)
            }
        } else {
            registerDeviceWithToken(token)
        }

    }

    /**
     * Login is checked again here because registerDevice can be called directly with a token,
     * bypassing registerDeviceIfNeed.
     */
    private fun registerDeviceWithToken(deviceToken: String) {
        Timber.i("Trying to register Firebase token")
        subscriptions +=
                isUserLoggedIn.execute(null)
                        .observeOn(Schedulers.io())
                        .subscribe({
                            if (it) {
                                // Success stores true so later registerDeviceIfNeed calls skip
                                // registration; failure stores false so the next check tries
                                // again.
                                registerDeviceForPushNotification.execute(deviceToken)
                                        .observeOn(Schedulers.io())
                                        .subscribe({
                                            Timber.i("Firebase token was registered")
                                            setDeviceRegisteredStatus(true)
                                        }, {
                                            Timber.e(it)
                                            setDeviceRegisteredStatus(false)
                                        })
                            }
                        }, { Timber.e(it) })
    }

    /**
     * Writes the flag through its use case; errors are only logged.
     */
    internal fun setDeviceRegisteredStatus(isRegistered: Boolean) {
        subscriptions +=
                setDeviceRegisteredStatusForPushNotification.execute(isRegistered)
                        .subscribe({}, { Timber.e(it) })
    }

    /**
     * Overrides start with no work; registration begins only through the public methods.
     */
    override fun start() {
    }

}
