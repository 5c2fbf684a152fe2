/*
 * Calls CloudMessagingService's callbacks directly on a Robolectric-built instance and reads the
 * posted notifications from the shadow NotificationManager. A new token must reach the server and
 * set the local registered flag. A shown push is then tapped by starting the splash with its
 * content intent. The last test sets the push settings first and sends several pushes, of which
 * only one may be shown.
 */
package ru.brivavia.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.SignedInTest
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.splash.SplashActivity

/** The device's push token goes to the server; a push as Firebase hands it over is shown and opens its screen. */
class PushTest : SignedInTest() {

    /**
     * create() runs the service's onCreate, and each call gives a new instance.
     */
    private fun service() = Robolectric.buildService(CloudMessagingService::class.java).create().get()

    private fun shownPushes() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * A missing text becomes the string "null" through toString.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Only the data map is set on the message, and the service reads the push from it.
     */
    private fun push(data: Map<String, String>) = RemoteMessage.Builder("brivavia@fcm.googleapis.com").setData(data).build()

    @Test
    fun aNewTokenIsRegisteredOnTheServer() {
        logIn()
        service().onNewToken("fcm-token-ivan")
        // The token must appear among the signed-in user's devices.
        waitUntil("the token on the server") { synchronized(server.db) { "fcm-token-ivan" in server.db.companies[0].users.first { it.id == IVAN_ID }.devices } }
        waitUntil("the device marked registered") { Injection.provideIsDeviceRegisteredForPushNotification(app).execute(null).blockingGet() }
    }

    @Test
    fun aPushIsShownAndOpensItsScreen() {
        logIn()
        val note = mapOf("type" to "new_follower", "notification_id" to "800", "user_id" to "2", "recipient_id" to "$IVAN_ID",
            "text" to "Новый подписчик — Мария Петрова")
        service().onMessageReceived(push(note))

        // The notification is looked up by 800, the push's notification_id.
        val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(800)
        assertEquals("Бривавия", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Новый подписчик — Мария Петрова", shown.text())

        // the user taps it: the splash marks it read on the server and opens Мария's profile
        val splash = Robolectric.buildActivity(SplashActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup().get()
        // Starting the splash with the content intent's saved intent reproduces a tap on the
        // notification.
        assertOpens(UserProfileActivity.createIntent(app, 2), started(splash))
        assertTrue(synchronized(server.db) { server.db.companies[0].notes.first { it.id == 800L }.read })
    }

    @Test
    fun pushesOfBlockedCategoriesOtherUsersOrHiddenOnesAreNotShown() {
        logIn()
        // The first flag is on, and the set names the new-follower and post-like categories.
        Injection.provideSetAllSettingsUseCase(app)
            .execute(SetAllSettingsUseCase.Params(true, true, true, true, setOf("ID_NEW_FOLLOWER", "ID_POST_LIKE"))).blockingAwait()
        val service = service()
        // Every push sent through this helper is addressed to the signed-in user.
        fun received(vararg data: Pair<String, String>) = service.onMessageReceived(push(mapOf("recipient_id" to "$IVAN_ID", *data)))
        received("type" to "new_follower", "notification_id" to "1", "user_id" to "3", "text" to "Новый подписчик — Алексей Смирнов")
        received("type" to "goto_message", "notification_id" to "2", "message_id" to "100", "text" to "Вам понравилась Ваша публикация")
        received("type" to "goto_message", "notification_id" to "3", "message_id" to "100", "text" to "Новый комментарий на вашу публикацию")
        received("type" to "goto_message", "notification_id" to "4", "message_id" to "100", "text" to "Скрытое", "visible" to "false")
        service.onMessageReceived(push(mapOf("recipient_id" to "2", "type" to "goto_message", "notification_id" to "5", "text" to "Для Марии")))
        // Of the five pushes only the comment remains. The follower and like pushes are in blocked
        // categories, the fourth has visible set to false, and the fifth is addressed to user 2.
        assertEquals(listOf("Новый комментарий на вашу публикацию"), shownPushes().map { it.text() })

        // With pushes off nothing is shown at all
        Injection.provideSetAllSettingsUseCase(app).execute(SetAllSettingsUseCase.Params(false, true, true, true, emptySet())).blockingAwait()
        // The first flag is now false, so this comment push is not added.
        received("type" to "goto_message", "notification_id" to "6", "message_id" to "100", "text" to "Новый комментарий на вашу публикацию — 2")
        // The count stays at the one notification shown before.
        assertEquals(1, shownPushes().size)
    }
}
