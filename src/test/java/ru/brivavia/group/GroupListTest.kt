/*
 * Exercises the group list in two modes: opening groups, and picking a group for a new post. Tests
 * log in as Иван by default, build GroupListActivity with Robolectric and poll with waitUntil for
 * the server's answers. A group's bottom sheet, opened from a row's menu icon, is looked up among
 * the fragment manager's fragments. Joining, leaving and muting are checked on screen, then
 * against the stub server's data or the notification-status use case. Each step waits on the
 * previous answer before acting.
 */
package ru.brivavia.group

import android.app.Activity
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivavia.AppTest
import ru.brivavia.group.list.GroupButtonToggle
import ru.brivavia.group.list.bottom.GroupBottomSheet
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.groups.GroupListActivity
import ru.team.R

/** G1 browse and search groups, G2 join and leave from the list, G3 mute a group, G9 pick the group for a new post. */
class GroupListTest : AppTest() {

    @Before
    fun start() = logIn()

    /**
     * Defaults to the open-group mode; pickTheGroupForANewPost passes the publish mode instead.
     */
    private fun openList(intent: android.content.Intent = GroupListActivity.forOpenGroup(appContext)) =
        Robolectric.buildActivity(GroupListActivity::class.java, intent).setup().get()

    private val GroupListActivity.list get() = view<RecyclerView>(R.id.rvGroups)

    private fun GroupListActivity.sheet(): GroupBottomSheet {
        var sheet: GroupBottomSheet? = null
        // The last added sheet is taken, since earlier sheets may still be listed. The wait ends
        // only once its view exists, so callers can use sheet.view!!.
        waitUntil("the group's sheet") { sheet = supportFragmentManager.fragments.filterIsInstance<GroupBottomSheet>().lastOrNull { it.isAdded }; sheet?.view != null }
        return sheet!!
    }

    @Test
    fun myGroupsAllGroupsAndSearch() {
        val screen = openList()
        // An exact list: my groups are these three in this order. Any extra group, such as «Спорт
        // и отдых», fails the check.
        waitUntil("my groups") { screen.list.shownTexts() == listOf("Продажи", "Разработка", "Руководители") }

        screen.view<GroupButtonToggle>(R.id.tbGroups).performClick()
        waitUntil("all groups") { "Спорт и отдых" in screen.list.shownTexts() }
        println("Picture: ${snapshot(screen, "groups-all")}")

        // The lowercase query must suggest «Спорт и отдых» and must not suggest «Продажи».
        screen.materialSearchView.showSearch()
        screen.materialSearchView.setQuery("спорт", true)
        waitUntil("suggestions") { screen.materialSearchView.shownTexts().contains("Спорт и отдых") }
        assertFalse("Продажи" in screen.materialSearchView.shownTexts())

        (screen.materialSearchView.findViewsWith("Спорт и отдых").parent as android.view.View).performClick()
        val group = next(screen)
        waitUntil("the group screen") { group.view<TextView>(R.id.tvTitle).text == "Спорт и отдых" }
    }

    @Test
    fun joinAndLeaveAnOpenGroupFromTheList() {
        // The controller is kept so the activity can be recreated below, as on turning the device.
        val controller = Robolectric.buildActivity(GroupListActivity::class.java, GroupListActivity.forOpenGroup(appContext)).setup()
        var screen = controller.get()
        screen.view<GroupButtonToggle>(R.id.tbGroups).performClick()
        waitUntil("all groups") { "Спорт и отдых" in screen.list.shownTexts() }

        // The tap goes to the row's menu icon, which opens the group's sheet.
        screen.list.tapRow("Спорт и отдых", R.id.ivMenu)
        var sheet = screen.sheet()
        assertEquals(appContext.getString(R.string.groups_bottom_enter_group), sheet.view!!.view<TextView>(R.id.tvExitOrJoinGroup).text)
        sheet.view!!.view<TextView>(R.id.tvExitOrJoinGroup).performClick()
        waitUntil("joined") { ShadowToast.getTextOfLatestToast() == appContext.getString(R.string.groups_joined_group_message) }
        // 13 is the id of «Спорт и отдых», as the publish test's result shows; 1 is the logged-in
        // user's id.
        synchronized(server.db) { assertTrue(1L in server.db.companies[0].groups.first { it.id == 13L }.members) }

        // Now a member: the sheet offers to leave and to mute, and still acts once the screen is recreated (turned)
        screen.list.tapRow("Спорт и отдых", R.id.ivMenu)
        // The sheet is open when the activity is recreated; after that it is looked up again on
        // the new activity and must still act.
        screen.sheet()
        screen = controller.recreate().get()
        waitUntil("the groups again") { "Спорт и отдых" in screen.list.shownTexts() }
        sheet = screen.sheet()
        assertEquals(appContext.getString(R.string.groups_bottom_exit_group), sheet.view!!.view<TextView>(R.id.tvExitOrJoinGroup).text)
        assertTrue(sheet.view!!.view<Switch>(R.id.switchNotification).isShown)
        sheet.view!!.view<TextView>(R.id.tvExitOrJoinGroup).performClick()
        waitUntil("left") { ShadowToast.getTextOfLatestToast() == appContext.getString(R.string.groups_leaved_group_message) }
        synchronized(server.db) { assertFalse(1L in server.db.companies[0].groups.first { it.id == 13L }.members) }
        // Leaving an open group keeps it in the all-groups list.
        assertTrue("Спорт и отдых" in screen.list.shownTexts())
    }

    @Test
    fun muteAGroupsPushes() {
        val screen = openList()
        waitUntil("my groups") { "Продажи" in screen.list.shownTexts() }
        screen.list.tapRow("Продажи", R.id.ivMenu)
        val switch = screen.sheet().view!!.view<Switch>(R.id.switchNotification)
        // Pushes start on for a group; the wait covers the switch getting its state.
        waitUntil("pushes on") { switch.isChecked }
        switch.performClick()
        val pushesOn = Injection.provideCurBlockGroupNotificationStatus(appContext)
        // The use case reports false for SALES once muted; the check on DEV below shows the mute
        // touches one group only.
        waitUntil("pushes of the group muted") { !pushesOn.execute(SALES).blockingGet() }

        screen.list.tapRow("Продажи", R.id.ivMenu)
        val again = screen.sheet().view!!.view<Switch>(R.id.switchNotification)
        waitUntil("the sheet shows it muted") { !again.isChecked }
        assertTrue(pushesOn.execute(DEV).blockingGet())
    }

    @Test
    fun pickTheGroupForANewPost() {
        // A second logIn replaces the session made in @Before.
        logIn("+79990000002")  // Мария Петрова: not in the closed «Разработка»
        val open = openList()
        open.view<GroupButtonToggle>(R.id.tbGroups).performClick()
        // In the open-group mode the closed «Разработка» is still listed for a non-member.
        waitUntil("all groups") { "Разработка" in open.list.shownTexts() }

        val screen = openList(GroupListActivity.forPublishInGroup(appContext))
        screen.view<GroupButtonToggle>(R.id.tbGroups).performClick()
        // In publish mode all groups must be exactly these two, so «Разработка», listed just
        // above, is missing here.
        waitUntil("groups to post in") { screen.list.shownTexts() == listOf("Продажи", "Спорт и отдых") }

        screen.list.tapRow("Спорт и отдых")
        // Tapping a row in publish mode finishes the screen at once, with RESULT_OK and the
        // group's id and name as extras.
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(13L, shadowOf(screen).resultIntent.getLongExtra("extra.GROUP_ID", 0))
        assertEquals("Спорт и отдых", shadowOf(screen).resultIntent.getStringExtra("extra.GROUP_NAME"))
    }

    /**
     * first() throws when no view inside shows the text.
     */
    private fun android.view.View.findViewsWith(text: String): android.view.View =
        ArrayList<android.view.View>().also { findViewsWithText(it, text, android.view.View.FIND_VIEWS_WITH_TEXT) }.first()
}
