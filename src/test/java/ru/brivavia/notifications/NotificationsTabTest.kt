/*
 * Drives the main screen's notifications tab for the signed-in user IVAN_ID against the in-process
 * server, using the server's own notes as the expected list. openTab logs in, starts MainActivity
 * and switches its bottom navigation to the tab. The first test checks the listed rows, that
 * opening the tab marks every note read on the server, and where two rows lead. The second test
 * adds a notification on the server and pulls the list to refresh.
 */
package ru.brivavia.notifications

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.brivavia.main.MainActivity
import ru.brivavia.main.SignedInTest
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.publications.pull
import ru.team.R

/** The notifications tab lists the user's notifications from the server, reads them all and opens each one. */
class NotificationsTabTest : SignedInTest() {

    /**
     * Reads under the db lock, as every server read here does. Sorting by id descending gives the
     * newest-first order the tab is expected to show.
     */
    private fun notes() = synchronized(server.db) { server.db.companies[0].notes.filter { it.user == IVAN_ID }.sortedByDescending { it.id } }

    private fun openTab(): Pair<MainActivity, RecyclerView> {
        logIn()
        val main = start<MainActivity>(MainActivity.createIntent(app))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_notifications
        val list = main.findViewById<RecyclerView>(R.id.rvNotifications)
        return main to list
    }

    /**
     * Only attached children are read, so this is the rows on screen and not the adapter's whole
     * count.
     */
    private fun RecyclerView.shown() = (0 until childCount).map { getChildAt(it).findViewById<android.widget.TextView>(R.id.tvMessage).text.toString() }

    @Test
    fun notificationsTabListsReadsAllAndOpensANotification() {
        val (main, list) = openTab()
        // The rows show the text without its <b> tags, so they are stripped from the server text
        // before comparing.
        val expected = notes().map { it.text.replace("<b>", "").replace("</b>", "") }
        waitUntil("the notifications of Иван") { list.isShown && list.shown() == expected }
        // The open tab reads them all on the server
        waitUntil("all read on the server") { notes().none { !it.read } }

        // A follower row starts the profile of user 2, and a thanks row starts publication 105;
        // each intent is checked right after its click.
        clickRow(list, "Новый подписчик — Мария Петрова")
        assertOpens(UserProfileActivity.createIntent(app, 2), started(main))
        clickRow(list, "Вас поблагодарили: «Спасибо» — Мария Петрова")
        assertOpens(PublicationActivity.createIntent(app, 105), started(main))
        println("Picture: ${snapshot(main, "notifications")}")
    }

    @Test
    fun pullToRefreshShowsANewNotification() {
        val (main, list) = openTab()
        // Waiting for the full list first means the later count check measures exactly the one
        // added notification.
        waitUntil("the list") { list.isShown && list.childCount == notes().size }
        alexeyFollowsIvan()

        val refresh = main.findViewById<SwipeRefreshLayout>(R.id.srlRefresh)
        refresh.pull()
        // Requiring isRefreshing to be false as well means the reload has finished, not just that
        // the new row appeared.
        waitUntil("the new notification on top") { !refresh.isRefreshing && list.shown().firstOrNull() == "Новый подписчик — Алексей Смирнов" }
        assertEquals(notes().size, list.childCount)
    }
}
