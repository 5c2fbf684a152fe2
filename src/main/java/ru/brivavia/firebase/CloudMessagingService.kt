/*
 * Receives Firebase Cloud Messaging pushes and turns them into system notifications when the
 * signed-in user's settings allow it. onCreate creates the notification channel and builds both
 * presenters, so every other callback depends on it having run first. A new token goes to
 * CloudMessagingPresenter for device registration. A received message passes a login check, then
 * NotificationPresenter loads settings and the user and calls back onDataLoaded, which filters by
 * recipient, type and group before sendNotification posts the notification and a notification
 * fetch follows. Both presenters are stopped in onDestroy.
 */
package ru.brivavia.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.jetbrains.anko.notificationManager

import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.settings.notifications.NotificationCategory
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.splash.SplashActivity
import ru.brivavia.users.User
import ru.team.R

import timber.log.Timber

@Suppress("DEPRECATION")
class CloudMessagingService : FirebaseMessagingService(), NotificationPresenter.View {
    /**
     * These keys are read from the push data map; the channel constant serves as both the channel
     * id and its user-visible name.
     */
    companion object {
        private const val EXTRA_RECIPIENT_ID = "recipient_id"
        private const val EXTRA_GROUP_ID = "group_id"
        private const val EXTRA_TEXT = "text"
        private const val EXTRA_TYPE = "type"
        private const val EXTRA_IS_VISIBLE = "visible"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"
        private const val NOTIFICATION_CHANNEL = "ru.brivavia.firebase.default"
    }

    /**
     * Both are assigned in onCreate; a callback touching them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var cloudMessagingPresenter: CloudMessagingPresenter
    private lateinit var notificationPresenter: NotificationPresenter

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any notify call, because on Android O and later a
        // notification posted to a missing channel is not shown.
        createNotificationsChannel()
        notificationPresenter = NotificationPresenter(
                this,
                Injection.provideCheckUserLoggedIn(applicationContext),
                Injection.provideGetAllSettingsUseCase(applicationContext),
                Injection.provideGetMyUser(applicationContext),
                Injection.provideFetchNotifications(applicationContext),
                Injection.provideCurBlockGroupNotificationStatus(applicationContext),
                Injection.provideGetSavedMessengerPushes(applicationContext),
                Injection.provideSaveMessengerPushes(applicationContext),
                Injection.rxSchedulers,
                Injection.uiScheduler
        )
        cloudMessagingPresenter = CloudMessagingPresenter(
                Injection.provideCheckUserLoggedIn(applicationContext),
                Injection.provideRegisterDeviceForPushNotification(applicationContext),
                Injection.provideIsDeviceRegisteredForPushNotification(applicationContext),
                Injection.provideSetDeviceRegisteredStatusForPushNotification(applicationContext)
        )
        Timber.i("Loading CloudMessaging")
    }

    /**
     * Channels exist only from Android O; older versions build notifications without a channel id
     * in sendNotification.
     */
    private fun createNotificationsChannel() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                    NOTIFICATION_CHANNEL,
                    NOTIFICATION_CHANNEL,
                    NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.description = "Notifications channel."
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        Timber.i("Firebase deleted messages")
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Timber.d("Refreshed token: $token")
        // Every token refresh is sent for registration, so the backend learns the current token.
        cloudMessagingPresenter.registerDevice(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.i("Received message")
        Timber.d("From: ${remoteMessage?.from} ${remoteMessage?.notification?.toString()}")
        // This check blocks until the login state is known; pushes arriving while logged out are
        // dropped without a notification.
        if (notificationPresenter.isUserLoggedIn()) {
            notificationPresenter.loadNotificationData(remoteMessage)
        }
    }

    /**
     * Maps the message text and type to a NotificationCategory and reports whether that category's
     * id is in the user's blocked list.
     */
    private fun isBlocked(type: String, textMessage: String?, settings: AllSettings): Boolean {
        val category = NotificationCategory.reparseMessageToNotificationCategory(textMessage, type)
        return settings.blockedChatsForNotifications.contains(category.id)
    }

    private fun areNotificationsForChatBlocked(settings: AllSettings, chatId: Long): Boolean {
        return settings.blockedChatsForNotifications.indexOf(chatId.toString()) != -1
    }

    /**
     * Runs synchronously inside NotificationPresenter.loadNotificationData, so any exception here,
     * such as a non-numeric recipient id, is caught and logged there and no notification is shown.
     */
    override fun onDataLoaded(settings: AllSettings, myUser: User, remoteMessage: RemoteMessage?) {
        Timber.d("isPushEnabled = " + settings.isPushEnabled)
        if (settings.isPushEnabled) {
            val data = remoteMessage?.data
            Timber.i("Data: $data")
            if (data == null) {
                if (remoteMessage?.notification != null) {
                    sendNotificationWithFetch(data, settings)
                }
                return
            }
            // A push addressed to another user id is ignored; a push without a recipient id is
            // shown to anyone logged in.
            if (data.containsKey(EXTRA_RECIPIENT_ID)) {
                val recipientId = data.getValue(EXTRA_RECIPIENT_ID).toLong()
                if (recipientId != myUser.id) {
                    return
                }
            }
            if (data.containsKey(EXTRA_TYPE)) {
                val type = data.getValue(EXTRA_TYPE)
                // The private-message counter is raised before the block check, so blocked private
                // messages still count.
                if (NotificationType.fromString(type) == NotificationType.GOTO_PRIVATEMESSAGE) {
                    notificationPresenter.increaseSavedMessengerPushes()
                }
                if (isBlocked(type, data[EXTRA_TEXT], settings)) {
                    return
                }
            }
            for ((key, value) in data) {
                Timber.d("data.key = $key   data.value = $value")
            }
            // Group pushes go through checkGroupId, which calls prepareNotification back only when
            // notifications for that group are enabled.
            if (data.containsKey(EXTRA_GROUP_ID)) {
                val group_id = data.getValue(EXTRA_GROUP_ID).toLong()
                notificationPresenter.checkGroupId(group_id, data, settings)
            } else {
                prepareNotification(data, settings)
            }
        }
    }

    override fun prepareNotification(data: Map<String, String>, settings: AllSettings) {
        // A missing flag means visible; any value other than "true", ignoring case, hides the
        // notification.
        val isVisible = data[EXTRA_IS_VISIBLE]?.toBoolean() ?: true
        if (isVisible) {
            sendNotificationWithFetch(data, settings)
        }
    }

    /**
     * The notification is posted first, then the call blocks until fetchNotifications finishes
     * refreshing the list.
     */
    private fun sendNotificationWithFetch (data: Map<String, String>?, settings: AllSettings) {
        sendNotification(data?.get(EXTRA_TEXT), data, settings)
        notificationPresenter.fetchNotifications()
    }

    private fun sendNotification(message: String?, notificationData: Map<String, String>?, settings: AllSettings) {
        Timber.d("message: $message,  settings: $settings")
        val intent = SplashActivity.createNotificationIntent(this, notificationData)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // PendingIntents whose Intents differ only in extras are treated as equal when the request
        // code matches, so a per-call code keeps each notification's payload separate;
        // FLAG_ONE_SHOT lets each one fire only once.
        val requestCode = SystemClock.elapsedRealtime().toInt()
        val pendingIntent = PendingIntent.getActivity(
                this,
                requestCode,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        )

        val builder: NotificationCompat.Builder
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
        } else {
            builder = NotificationCompat.Builder(this)
        }
        builder.setSmallIcon(R.drawable.ic_mail)
        builder.setLargeIcon((ContextCompat.getDrawable(applicationContext, R.mipmap.ic_launcher) as BitmapDrawable).bitmap)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText(message)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(message))
        builder.setAutoCancel(true)
        builder.setContentIntent(pendingIntent)
        // Defaults are OR-ed bit flags, e.g. sound and vibration enabled gives DEFAULT_SOUND or
        // DEFAULT_VIBRATE = 1 or 2 = 3; with all three off setDefaults is skipped.
        var flags = 0
        if (settings.isSoundEnabled) {
            flags = flags or Notification.DEFAULT_SOUND
        }
        if (settings.isVibrationEnabled) {
            flags = flags or Notification.DEFAULT_VIBRATE
        }
        if (settings.isLEDEnabled) {
            flags = flags or Notification.DEFAULT_LIGHTS
        }
        if (flags != 0) {
            builder.setDefaults(flags)
        }

        // A payload id makes a later push with the same id replace the earlier notification;
        // otherwise the current time truncated to Int gives a usually fresh id.
        val notificationId: Int =
                notificationData?.get(EXTRA_NOTIFICATION_ID)?.toInt() ?: System.currentTimeMillis().toInt()
        notificationManager.notify(notificationId, builder.build())
    }

    /**
     * Presenters are stopped before the service itself is torn down.
     */
    override fun onDestroy() {
        notificationPresenter.stop()
        cloudMessagingPresenter.stop()
        super.onDestroy()
    }
}
