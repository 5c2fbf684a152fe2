/*
 * Covers the group screen: header, tabs, participants, documents, joining and leaving, and adding
 * people. openGroup builds GroupActivity for a group id. tab() switches the pager and waits for
 * the matching fragment's list. returnResult passes a finished picker's result back by hand. Each
 * flow is checked on screen and in the stub server's data, read under its lock. Open groups take
 * picked users at once while closed ones get invitations; joining cannot undo leaving a closed
 * group, and a group's last member leaving closes the screen as removed.
 */
package ru.brivavia.group

import android.app.Activity
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import ru.brivavia.AppTest
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.internal.di.Injection
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.group.participants.GroupParticipantsFragment
import ru.brivavia.publications.pull
import ru.brivavia.publications.settle
import ru.team.R
import stub.server.User

/** G4 the group screen and its tabs, G2 join and leave on it (open vs closed), G5 participants and adding them (added vs invited). */
class GroupScreenTest : AppTest() {

    @Before
    fun start() = logIn()

    private fun openGroup(id: Long) = Robolectric.buildActivity(GroupActivity::class.java, GroupActivity.createIntent(appContext, id)).setup().get()

    private fun GroupActivity.tab(index: Int): RecyclerView {
        val pager = view<ViewPager>(R.id.vpGroup)
        var list: RecyclerView? = null
        waitUntil("tab $index") {
            // A currentItem set before the adapter exists would not stick, so it is set again on
            // each poll until the tabs arrive.
            if (pager.adapter != null) pager.currentItem = index  // the tabs come with the loaded group
            // Only the PARTICIPANTS index maps to GroupParticipantsFragment and rvParticipants;
            // any other index, posts included, looks for GroupDocsFragment and rvDocs.
            list = supportFragmentManager.fragments.firstOrNull { if (index == GroupAdapter.PARTICIPANTS) it is GroupParticipantsFragment else it is GroupDocsFragment }
                ?.view?.findViewById(if (index == GroupAdapter.PARTICIPANTS) R.id.rvParticipants else R.id.rvDocs)
            list != null
        }
        // The wait ends only once list is set, so !! holds here.
        return list!!
    }

    /**
     * n picks the plural form and also fills in the number, e.g. members(3) for three members.
     */
    private fun members(n: Int) = appContext.resources.getQuantityString(R.plurals.group_members_quantity, n, n)

    /** Hands what [callee] returned back to [caller], as the system does when it finishes. */
    private fun returnResult(caller: Activity, callee: Activity) {
        // The callee must have finished, or its result code and intent would not be its final
        // answer.
        assertTrue(callee.isFinishing)
        shadowOf(caller).receiveResult(callee.intent, shadowOf(callee).resultCode, shadowOf(callee).resultIntent)
    }

    @Test
    fun groupScreenShowsPostsParticipantsAndDocuments() {
        val screen = openGroup(SALES)
        waitUntil("the group") { screen.view<TextView>(R.id.tvTitle).text == "Продажи" }
        // The count comes from the server's data, so the header must read group_open, a line
        // break, then members(count).
        val count = synchronized(server.db) { server.db.companies[0].groups.first { it.id == SALES }.members.size }
        assertEquals("${appContext.getString(R.string.group_open)}\n${members(count)}", screen.view<TextView>(R.id.tvDescription).text.toString())
        val tabs = screen.view<TabLayout>(R.id.tlGroup)
        // Exactly three tabs in this order: publications, participants, documents.
        assertEquals(listOf(R.string.group_tab_publications, R.string.group_tab_participants, R.string.group_tab_docs).map { appContext.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        waitUntil("the group's posts") { texts(screen).any { it.contains("План продаж на квартал выполнен") } }
        println("Picture: ${snapshot(screen, "group")}")

        val people = screen.tab(GroupAdapter.PARTICIPANTS)
        // Exactly two rows must mention Иван or Мария.
        waitUntil("participants") { people.shownTexts().count { it.contains("Иван") || it.contains("Мария") } == 2 }
        println("Participants: ${people.shownTexts()}")
        val docs = screen.tab(GroupAdapter.DOCS)
        waitUntil("documents") { docs.shownTexts().containsAll(listOf("Презентации", "План продаж.txt")) }
    }

    @Test
    fun addingToAnOpenGroupAddsAndToAClosedOneInvites() {
        val open = openGroup(SALES)
        var people = open.tab(GroupAdapter.PARTICIPANTS)
        waitUntil("participants") { people.shownTexts().any { it.contains("Мария") } }
        open.view<FloatingActionButton>(R.id.fabGroup).performClick()
        var picker = next(open)
        var users = picker.view<RecyclerView>(R.id.rvUsers)
        waitUntil("colleagues") { users.shownTexts().any { it.contains("Алексей") } }
        users.tapRow(users.shownTexts().first { it.contains("Алексей") })
        picker.view<android.view.View>(R.id.vgAddParticipants).performClick()
        returnResult(open, picker)
        waitUntil("Алексей added") { people.shownTexts().any { it.contains("Алексей") } }
        // Adding Алексей to «Продажи» raises the header to three members.
        assertTrue(open.view<TextView>(R.id.tvDescription).text.endsWith(members(3)))
        synchronized(server.db) { assertTrue(3L in server.db.companies[0].groups.first { it.id == SALES }.members) }

        val closed = openGroup(DEV)
        people = closed.tab(GroupAdapter.PARTICIPANTS)
        waitUntil("participants") { people.shownTexts().any { it.contains("Алексей") } }
        closed.view<FloatingActionButton>(R.id.fabGroup).performClick()
        picker = next(closed)
        users = picker.view<RecyclerView>(R.id.rvUsers)
        waitUntil("colleagues") { users.shownTexts().any { it.contains("Мария") } }
        users.tapRow(users.shownTexts().first { it.contains("Мария") })
        picker.view<android.view.View>(R.id.vgAddParticipants).performClick()
        returnResult(closed, picker)
        // In a closed group the picked user is not added: a dialog names Мария, she stays off the
        // list, and the server records her id 2 as invited.
        waitUntil("the invitation message") { ShadowDialog.getLatestDialog()?.window?.decorView?.shownTexts()?.any { it.contains("Мария") } == true }
        assertFalse(people.shownTexts().any { it.contains("Мария") })
        synchronized(server.db) { assertTrue(2L in server.db.companies[0].groups.first { it.id == DEV }.invited) }
    }

    @Test
    fun leavingAClosedGroupCantBeUndoneByJoining() {
        val screen = openGroup(DEV)
        waitUntil("the group") { screen.view<TextView>(R.id.tvTitle).text == "Разработка" }
        shadowOf(screen).clickMenuItem(R.id.action_join_leave)
        waitUntil("left") { ShadowToast.getTextOfLatestToast() == appContext.getString(R.string.group_leaved_group_message) }
        // Leaving «Разработка» through the menu drops its header to one member.
        assertTrue(screen.view<TextView>(R.id.tvDescription).text.endsWith(members(1)))

        val join = appContext.getString(R.string.group_action_join)
        lateinit var action: Button
        // The join button is found by its text anywhere in the window, keeping only Buttons;
        // polling goes on until it appears.
        waitUntil("the join offer") { ArrayList<android.view.View>().also { screen.window.decorView.findViewsWithText(it, join, android.view.View.FIND_VIEWS_WITH_TEXT) }
            .filterIsInstance<Button>().firstOrNull()?.also { action = it } != null }
        action.performClick()
        // The server refuses to let a user join a closed group, and its message is shown as it
        // comes.
        waitUntil("the refusal") { texts(screen).contains("Группа «Разработка» закрыта: попросите участников пригласить вас") }

        // Opened again: a closed group's documents are hidden from non-members
        val again = openGroup(DEV)
        waitUntil("the group") { again.view<TextView>(R.id.tvTitle).text == "Разработка" }
        again.view<ViewPager>(R.id.vpGroup).currentItem = GroupAdapter.DOCS
        waitUntil("the closed-group placeholder") { again.supportFragmentManager.fragments.filterIsInstance<GroupDocsFragment>().singleOrNull()?.view?.findViewById<android.view.View>(R.id.vgPrivateState)?.isShown == true }
    }

    @Test
    fun refreshingWhileTheNextPageOfParticipantsLoadsShowsTheFirstPageOnly() {
        // «Руководители» with 25 more members: its participants come in two pages of 20
        val guests = (1..25).map { User(id = 900L + it, firstName = "Гость", lastName = "%02d".format(it)) }
        val company = server.db.companies[0]
        // Seeding is done under the lock, and the finally block removes the guests so later tests
        // see the group as it was.
        synchronized(server.db) { company.users += guests; company.groups.first { it.id == 12L }.members += guests.map { it.id } }
        try {
            val screen = openGroup(12)
            val people = screen.tab(GroupAdapter.PARTICIPANTS)
            // Only UserViewModel items are counted, so other kinds of row are left out.
            val shown = { (people.adapter as DelegationAdapter).items.filterIsInstance<UserViewModel>().map { it.name } }
            waitUntil("the first page") { shown().size == 20 }
            // Scrolled to the end, the list asks for the next page, and is pulled to refresh before that page is shown
            people.scrollBy(0, 100000)
            // 21 items means 20 users plus one more item while the next page is asked for.
            waitUntil("the next page asked for") { people.adapter!!.itemCount == 21 }
            // The pause gives the next-page request time to be under way before the pull to
            // refresh.
            Thread.sleep(1000)
            val refresh = screen.view<SwipeRefreshLayout>(R.id.srlParticipants)
            refresh.pull()
            // After the refresh ends and settle() has run, the list must hold exactly the first 20
            // guests in order; a late second page added on would fail it.
            waitUntil("the refreshed list") { !refresh.isRefreshing && shown().size >= 20 }
            settle()
            assertEquals(guests.take(20).map { it.fullName }, shown())
        } finally {
            synchronized(server.db) { company.users -= guests; company.groups.first { it.id == 12L }.members -= guests.map { it.id } }
        }
    }

    @Test
    fun aGroupHiddenFromTheUserShowsTheServersReasonWithoutTabs() {
        // «Руководители» is hidden from Алексей Смирнов
        logIn("+79990000003")
        val screen = openGroup(12)
        waitUntil("the not-found view") { "Группа не найдена" in texts(screen) }
        // With no group to show, the tab layout is GONE.
        assertEquals(android.view.View.GONE, screen.view<TabLayout>(R.id.tlGroup).visibility)
        snapshot(screen, "group-not-found")
    }

    @Test
    fun leavingAGroupAsItsLastMemberClosesItAsRemoved() {
        // Иван creates the group through the use case, so when he leaves it, he is its last
        // member.
        val mine = await(Injection.provideCreateGroupUseCase(appContext).execute(CreateGroupUseCase.Params("Книжный клуб", "Читаем по пятницам", GroupType.OPEN)))
        val screen = openGroup(mine.id)
        waitUntil("the group") { screen.view<TextView>(R.id.tvTitle).text == "Книжный клуб" }
        shadowOf(screen).clickMenuItem(R.id.action_join_leave)
        waitUntil("closed") { screen.isFinishing }
        // The result intent must carry the removed flag, read with unpackGroupRemoved.
        assertEquals(true, GroupActivity.unpackGroupRemoved(shadowOf(screen).resultIntent))
    }
}
