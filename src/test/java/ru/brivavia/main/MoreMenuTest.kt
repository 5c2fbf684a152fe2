/*
 * Checks the main screen's "More" tab for the user signed in through the shared login helper. Its
 * header must show the user's name and the debug block must stay hidden. Each menu row is tapped
 * by its label, and the intent it starts must name the expected screen. The profile header is
 * checked the same way, and a snapshot is taken of the finished menu.
 */
package ru.brivavia.main

import android.view.View
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ru.brivavia.about.AboutActivity
import ru.brivavia.event.list.EventsListActivity
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.main.settings.SettingsActivity
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.references.ReferencesActivity
import ru.team.R

/** The "More" tab shows who is signed in and opens each of its screens. */
class MoreMenuTest : SignedInTest() {

    @Test
    fun moreMenuShowsTheUserAndOpensEachScreen() {
        logIn()
        val main = start<MainActivity>(MainActivity.createIntent(app))
        // Setting selectedItemId switches tabs as a tap on the bar would. The header is then
        // waited for rather than read at once.
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_menu
        waitUntil("the user in the header") { main.findViewById<TextView>(R.id.tvProfile).let { it.isShown && it.text == "Иван Иванов" } }
        assertFalse(main.findViewById<View>(R.id.vgDebug).isShown)

        // A linked map keeps insertion order, so the rows are tapped top to bottom. Each label
        // doubles as the assertion message, so a failure names its row.
        val rows = linkedMapOf(
            "Группы" to GroupListActivity::class.java, "Мероприятия" to EventsListActivity::class.java,
            "Справочная информация" to ReferencesActivity::class.java, "Настройки" to SettingsActivity::class.java,
            "Поддержка" to FeedbackActivity::class.java, "О приложении" to AboutActivity::class.java)
        for ((row, screen) in rows) {
            tap(main, row)
            // started waits for and takes the next started intent, so each loop step consumes
            // exactly the intent of its own tap.
            assertEquals(row, screen.name, started(main).component!!.className)
        }
        main.findViewById<View>(R.id.vgProfile).performClick()
        assertEquals(UserProfileActivity::class.java.name, started(main).component!!.className)
        println("Picture: ${snapshot(main, "more-menu")}")
    }
}
