package ru.brivavia.main

import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import ru.team.R

/** The main screen of a signed-in user, its tab badges and its chat connection. */
class MainShellTest : SignedInTest() {

    private fun MainActivity.badge(itemId: Int): String? =
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).findViewById<BottomNavigationItemView>(itemId)
            .findViewById<TextView>(ru.brivavia.app.R.id.badge_text_view)?.text?.toString()

    private fun unreadOnServer() = synchronized(server.db) { server.db.companies[0].notes.count { it.user == IVAN_ID && !it.read } }

    /** The badge text for [count] unread: none at zero. */
    private fun badgeOf(count: Int) = count.takeIf { it > 0 }?.toString()

    @Test
    fun mainShellShowsFiveTabsBadgesAndConnectsTheChat() {
        logIn()
        val main = start<MainActivity>(MainActivity.createIntent(app))

        val tabs = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu
        assertEquals(listOf("Лента", "Контакты", "Мессенджер", "Уведомления", "Ещё"), (0 until tabs.size()).map { tabs.getItem(it).title.toString() })
        val unread = unreadOnServer()
        waitUntil("the notifications badge") { main.badge(R.id.nav_notifications) == badgeOf(unread) }
        // Мария's private chat has unread messages for Иван
        waitUntil("the messenger badge") { main.badge(R.id.nav_messenger) == "1" }
        waitUntil("Иван online in the chat hub") { IVAN_ID in server.hub.online(server.db.companies[0]) }
        println("Picture: ${snapshot(main, "main-shell")}")
    }

    @Test
    fun notificationBadgeFollowsNewNotificationsAndReadAll() {
        logIn()
        val controller = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createIntent(app)).setup()
        val main = controller.get()
        waitUntil("the first badge") { main.badge(R.id.nav_notifications) == badgeOf(unreadOnServer()) }

        // A new notification on the server: the next fetch (on resume) counts it
        alexeyFollowsIvan()
        val unread = unreadOnServer()
        assertTrue(unread > 0)
        controller.pause().resume()
        waitUntil("the badge with the new notification") { main.badge(R.id.nav_notifications) == unread.toString() }

        // Opening the notifications tab reads them all after a pause: the badge goes and the server has none unread
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_notifications
        waitUntil("all read on the server") { unreadOnServer() == 0 }
        waitUntil("the badge removed") { main.badge(R.id.nav_notifications) == null }
    }
}
