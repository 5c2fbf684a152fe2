/*
 * Builds SplashActivity from a notification intent for each push type and compares the activity it
 * starts with the expected intent. open() adds shared keys, and every push there carries
 * notification_id 802, so note 802 must be read on the server afterwards. The last part calls
 * MessagePushNavigator directly from the main screen with a push that has no chain id. It then
 * follows the intent that call started into the main screen.
 */
package ru.brivavia.firebase

import android.content.Intent
import android.net.Uri
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.firebase.helper.MessagePushNavigator
import ru.brivavia.group.DEV
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.SALES
import ru.brivavia.main.MainActivity
import ru.brivavia.main.MainPagerAdapter
import ru.brivavia.main.SignedInTest
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.splash.SplashActivity
import ru.team.R

/** A tapped push starts the splash, which marks it read on the server and opens the screen its type names. */
class PushNavigatorsTest : SignedInTest() {

    private fun open(type: String, vararg data: Pair<String, String>): Intent {
        // In mapOf a later pair with the same key wins, so the pairs in data could override these
        // defaults.
        val push = mapOf("type" to type, "notification_id" to "802", "text" to "Уведомление", *data)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, SplashActivity.createNotificationIntent(app, push)).setup().get()
        return started(splash)
    }

    @Test
    fun eachPushTypeOpensItsScreen() {
        logIn()
        assertOpens(GroupActivity.createIntent(app, SALES), open("added_to_group", "group_id" to "10"))
        assertOpens(GroupActivity.createIntent(app, DEV), open("invited_to_group", "group_id" to "11"))
        assertOpens(PublicationActivity.createIntent(app, 105), open("goto_message", "message_id" to "105"))
        assertOpens(UserProfileActivity.createIntent(app, 2), open("new_follower", "user_id" to "2"))
        // The company has its chat in the app (apiUrl): the chat of the push opens
        assertOpens(Intent(app, SingleChatActivity::class.java).putExtra("extra.CHAT_ID", 600L), open("goto_privatemessage", "chain_id" to "600"))
        // An external URL is opened as a VIEW intent with the URL as its data, so action and data
        // are compared instead of a class.
        val browser = open("external_url", "url" to "https://company.portal.example/net_home/news")
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("https://company.portal.example/net_home/news"), browser.data)
        assertOpens(MainActivity.createIntent(app), open("none"))
        // An unknown type falls back to the main screen, the same as "none".
        assertOpens(MainActivity.createIntent(app), open("something_new"))
        assertTrue(synchronized(server.db) { server.db.companies[0].notes.first { it.id == 802L }.read })

        // Without an in-app chat the companion messenger opens, or (not installed) the messenger tab of the main screen
        val main = start<MainActivity>(MainActivity.createIntent(app))
        // The push has only a type and no chain id.
        MessagePushNavigator().processNotification(main, mapOf("type" to "goto_privatemessage"))
        val messenger = started(main)
        assertOpens(MainActivity.createIntentWithOpenMessage(app), messenger)
        // The intent that was started opens the main screen on the messenger tab.
        assertEquals(MainPagerAdapter.MESSENGER_POS, start<MainActivity>(messenger).findViewById<ViewPager>(R.id.viewPager).currentItem)
    }
}
