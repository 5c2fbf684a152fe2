/*
 * Exercises the contacts tab for the user signed in by the shared logIn helper, against the stub
 * server whose db the tests read and change under its lock. The first test drives the real screen:
 * section order, following a colleague, searching, and opening a chat. The other two build
 * ContactsPresenter directly with the recording Screen in place of the view. They check paging
 * across followed and other users, and how repeated or refused follow requests are reported back.
 * The paging test removes the users it adds, and the last test removes its follow.
 */
package ru.brivavia.main.contacts

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.search.material.library.MaterialSearchView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.profile.logIn
import ru.brivavia.users.User
import ru.team.R

/** The contacts tab of a logged-in Мария Петрова (she follows Иван Иванов). */
class ContactsTest : AppTest() {

    @Before
    fun loggedIn() = logIn()

    private fun openContacts(): Pair<MainActivity, RecyclerView> {
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_contacts
        val list = main.findViewById<RecyclerView>(R.id.rvContacts)
        // Waiting for the other-users title means both sections have been bound.
        waitUntil("the contacts list") { rowTexts(list).contains(main.getString(R.string.contacts_section_follow)) }
        return main to list
    }

    /**
     * Each row is reduced to its first visible non-blank text, which is a section title or a
     * person's name. A row with no such text gives an empty string.
     */
    private fun rowTexts(list: RecyclerView) = (0 until list.childCount).map { i ->
        list.getChildAt(i).let { row -> allTexts(row).firstOrNull().orEmpty() }
    }

    /**
     * Hidden views and everything under them are skipped, and texts come in depth-first layout
     * order.
     */
    private fun allTexts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { allTexts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Only rows currently laid out are searched, so first throws if the named person is scrolled
     * out of view.
     */
    private fun row(list: RecyclerView, name: String) =
        (0 until list.childCount).map { list.getChildAt(it) }.first { allTexts(it).contains(name) }

    @Test
    fun followingFirstThenEveryoneSearchFollowWrite() {
        val (main, list) = openContacts()
        val following = main.getString(R.string.contacts_section_following)
        val others = main.getString(R.string.contacts_section_follow)
        println("Contacts: ${rowTexts(list)}")
        snapshot(main, "contacts")
        val rows = rowTexts(list)
        // Example: the upper section holds just Иван Иванов, so the first three rows are that
        // title, his name and the lower title.
        assertEquals(listOf(following, "Иван Иванов", others), rows.take(3))
        assertTrue(rows.contains("Алексей Смирнов") && !rows.contains("Мария Петрова"))

        // Follow Алексей from the lower section: the server records it and the next visit lists him above
        row(list, "Алексей Смирнов").findViewById<View>(R.id.vgCheckBox).performClick()
        // User 2 is the signed-in Мария and id 3 is the colleague just followed. The db is shared
        // with the server, so it is read only under its lock.
        waitUntil("the follow on the server") { synchronized(server.db) { 3L in server.db.companies[0].users.first { it.id == 2L }.follows } }
        assertTrue(row(list, "Алексей Смирнов").findViewById<CheckBox>(ru.brivavia.R.id.checkbox).isChecked)
        val (again, list2) = openContacts()
        // A second main screen loads the list afresh, and it now shows Алексей in the upper
        // section ahead of Иван.
        assertEquals(listOf(following, "Алексей Смирнов", "Иван Иванов", others), rowTexts(list2).take(4))

        // Search by part of a surname
        val search = again.findViewById<MaterialSearchView>(R.id.searchView)
        search.showSearch()
        // The true argument submits the query instead of only typing it.
        search.setQuery("Смир", true)
        // The results list is the first RecyclerView found depth-first in the search view.
        val results = search.allRecyclers().first()
        waitUntil("search results") { allTexts(results).contains("Алексей Смирнов") }
        // Only texts containing a space are compared, which keeps full names and drops single-word
        // labels.
        assertEquals(listOf("Алексей Смирнов"), allTexts(results).filter { it.contains(" ") })

        // Write to a followed colleague: the in-app chat opens with him
        row(list2, "Иван Иванов").findViewById<View>(R.id.ivWrite).performClick()
        // Only the started intent is checked; the chat screen itself is never built.
        val chat = shadowOf(again).nextStartedActivity
        assertEquals(SingleChatActivity::class.java.name, chat.component!!.className)
        // The main screen opened the chat hub: closed here so that the server can stop
        Injection.provideConnectionService(again).disconnect()
    }

    /**
     * Collects RecyclerViews depth-first, without looking inside one once it is found.
     */
    private fun ViewGroup.allRecyclers(): List<RecyclerView> = (0 until childCount).map { getChildAt(it) }.flatMap {
        when (it) { is RecyclerView -> listOf(it); is ViewGroup -> it.allRecyclers(); else -> emptyList() }
    }

    /** Records what the presenter puts on the screen: section titles as "#FOLLOWING"/"#OTHER", rows as names. */
    private class Screen : ContactsPresenter.View {
        /**
         * Everything shown since the last clear, in order, with section markers and names mixed,
         * so a test can split the list at "#OTHER".
         */
        val rows = ArrayList<String>()
        val followStates = ArrayList<Pair<String, Boolean>>()
        /**
         * Counts addContacts calls, one per delivered page; the paging test waits on this count.
         */
        var pages = 0
        /**
         * Holds the last error message; the paging loop fails at once with it instead of waiting
         * out its timeout.
         */
        var error: String? = null
        override fun clear() = rows.clear()
        override fun addFollowingTitle() { rows += "#FOLLOWING" }
        override fun addOtherTitle() { rows += "#OTHER" }
        /**
         * Each item is cast to ContactContainer, so any other item type fails the test with a
         * ClassCastException.
         */
        override fun addContacts(users: List<Any>) { pages++; rows += users.map { (it as ContactContainer).contact.fullName } }
        /**
         * Records the flag as it stands at each call, so a flip followed by its undo shows up as
         * two entries.
         */
        override fun changeOtherContactFollowingState(contact: OtherContactModel, adapterPosition: Int) { followStates += contact.user.fullName to contact.user.isFollowedByCurrentUser }
        override fun showError(message: String?) { error = message }
        override fun onAutoCompleteUsersLoaded(searchText: String, users: List<User>) = Unit
        override fun showLoadingDialog() = Unit
        override fun dismissLoadingDialog() = Unit
        override fun onUserDeletedFromFollowing(adapterPosition: Int) = Unit
        override fun showDeleteUserFailAlert() = Unit
    }

    /**
     * Builds the presenter from the same injected use cases the app uses. Its paginator goes over
     * the followed users first and then all users, and it uses Injection's UI scheduler.
     */
    private fun presenter(screen: Screen): ContactsPresenter {
        val app = RuntimeEnvironment.getApplication()
        return ContactsPresenter(screen, Injection.provideGetMyUser(app),
            ContactsPaginator(Injection.provideGetMyFollowingUsers(app), Injection.provideLoadUsersUseCase(app)),
            Injection.provideFollowUser(app), Injection.provideAutompleteUsersUseCase(app), Injection.uiScheduler)
    }

    @Test
    fun followedUsersOverSeveralPagesComeFirstAndAreNotRepeatedBelow() {
        // 24 more colleagues; Мария follows 21 of them, so her following list takes two pages of 20
        val (follows, everyone) = synchronized(server.db) {
            val co = server.db.companies[0]
            // Ids from 1001 up keep the extra users apart from the base data, so the finally block
            // can drop them by id. Their last names run 01 to 24.
            val extra = (1..24).map { i -> stub.server.User(id = 1000L + i, login = "u$i@brivavia.example", firstName = "Коллега", lastName = "%02d".format(i), createdAt = stub.server.Db.now()) }
            co.users += extra
            co.users.first { it.id == 2L }.follows += extra.take(21).map { it.id }
            val maria = co.users.first { it.id == 2L }
            // The expected lists come from the db under the same lock. One is everyone Мария
            // follows; the other is every active, registered user except her.
            co.users.filter { it.id in maria.follows }.map { it.fullName }.sorted() to
                co.users.filter { it.active && it.registered && it.id != 2L }.map { it.fullName }.sorted()
        }
        // The finally block removes the extra users and follows even when an assertion fails.
        try {
            val screen = Screen()
            val presenter = presenter(screen)
            presenter.start()
            // Two pages of followed users, then two of everyone else, one per scroll to the end
            for (page in 1..4) {
                // The first page comes from start, and each later one is requested as scrolling to
                // the end would. With Иван plus 21 extras followed, page one holds 20 and page two
                // the rest.
                if (page > 1) presenter.loadUsers()
                waitUntil("page $page") { screen.error?.let { throw AssertionError(it) }; screen.pages == page }
            }
            // Rows between index 0 and this marker are the followed users; rows after it are
            // everyone else.
            val split = screen.rows.indexOf("#OTHER")
            assertEquals("#FOLLOWING", screen.rows[0])
            assertEquals(follows, screen.rows.subList(1, split).sorted())
            // Comparing sorted lists fails if a followed user appears again below, if anyone is
            // missing, or if anyone is listed twice.
            assertEquals(everyone - follows.toSet(), screen.rows.drop(split + 1).sorted())
            presenter.stop()
        } finally {
            synchronized(server.db) {
                val co = server.db.companies[0]
                // Removal runs under the db lock, matching the readers.
                co.users.removeAll { it.id > 1000 }
                co.users.first { it.id == 2L }.follows.removeAll { it > 1000 }
            }
        }
    }

    @Test
    fun aSecondTapWhileFollowingIsIgnoredAndAFailedFollowIsUndone() {
        val app = RuntimeEnvironment.getApplication()
        // Page 1 of all users, fetched straight from the use case and blocking, supplies the User
        // object for Дмитрий.
        val users = Injection.provideLoadUsersUseCase(app).execute(1).blockingGet().data
        val dmitry = users.first { it.fullName == "Дмитрий Орлов" }
        val screen = Screen()
        val presenter = presenter(screen)
        presenter.changeFollowingState(dmitry, 4)
        // This second call comes before the first request finishes; only one state change is
        // reported for the pair.
        presenter.changeFollowingState(dmitry, 4)
        assertEquals(listOf("Дмитрий Орлов" to true), screen.followStates)
        // Id 6 is the user just followed.
        waitUntil("the follow on the server") { synchronized(server.db) { 6L in server.db.companies[0].users.first { it.id == 2L }.follows } }

        // The server refuses (she can't follow herself): the row goes back to unfollowed
        screen.followStates.clear()
        // The signed-in user's own record, fetched through the same use case the presenter is
        // given.
        val maria = Injection.provideGetMyUser(app).execute(null).blockingGet()
        presenter.changeFollowingState(maria, 1)
        waitUntil("the undo") { screen.followStates.size == 2 }
        // The flag is set to true at once and turned back to false when the server's refusal
        // arrives, giving exactly two entries.
        assertEquals(listOf("Мария Петрова" to true, "Мария Петрова" to false), screen.followStates)
        presenter.stop()
        // Removes the follow of id 6 so later tests start from the base follows. It runs only if
        // the asserts above pass.
        synchronized(server.db) { server.db.companies[0].users.first { it.id == 2L }.follows.remove(6L) }
    }
}
