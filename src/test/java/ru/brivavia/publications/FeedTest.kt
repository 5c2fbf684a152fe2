/*
 * Tests Мария's main feed against the server: toggling a like, deleting her own post, opening a
 * post with its comments, opening a story, and switching the feed type. @Before signs her in by
 * phone, and openFeed starts MainActivity and waits for the first posts. Each action is checked on
 * screen and in server.db under its lock.
 */
package ru.brivavia.publications

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.brivavia.main.MainActivity
import ru.brivavia.publications.announcements.AnnouncementViewActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.team.R
import stub.server.Db
import stub.server.Post as ServerPost

/** The main feed (MainActivity tab 0) of Мария Петрова, whose recommended feed holds the seed posts. */
class FeedTest : ru.brivavia.AppTest() {

    /**
     * A getter, so the company is read from the current server on every use.
     */
    private val co get() = server.db.companies[0]

    @Before
    fun logIn() = logInByPhone("+79990000002")

    private fun openFeed(): Pair<MainActivity, RecyclerView> {
        val main = launch(MainActivity::class.java)
        val rv = main.rv(R.id.rvPublications)
        // More than two items means a post beyond the stories and feed-type rows; the extra settle
        // lets the rest lay out.
        waitUntil("the feed") { settle(20); (rv.adapter?.itemCount ?: 0) > 2 }
        settle()
        return main to rv
    }

    /**
     * Matches posts by their starting text, since the tests name posts only by their first words.
     */
    private fun serverPost(text: String) = synchronized(server.db) { co.posts.first { it.text.startsWith(text) } }

    @Test
    fun likeOnAPostIsToggledOnTheServerAndCounted() {
        val (_, rv) = openFeed()
        // A lambda that finds the post again on every call, so it returns the row as currently
        // bound after each reload.
        val likes = { rv.itemAt(rv.indexOfText("Всем привет!")).findViewById<TextView>(R.id.tvLikesCount) }
        // The seed post starts with one like; her like, as user 2, makes it 2.
        assertEquals("1", likes().text.toString())

        likes().performClick()
        waitUntil("the like") { 2L in serverPost("Всем привет!").likes && likes().text.toString() == "2" }
        // Lets the click debounce pass so the second click toggles the like back.
        settle()
        likes().performClick()
        waitUntil("the like removed") { 2L !in serverPost("Всем привет!").likes && likes().text.toString() == "1" }
    }

    @Test
    fun ownPostIsDeletedFromTheItemMenu() {
        // Authored by user 2, Мария, so the post is her own and its menu offers delete.
        synchronized(server.db) { co.posts += ServerPost(server.db.id(), 2, text = "Черновик, удалю", createdAt = Db.now()) }
        val (main, rv) = openFeed()
        val pos = rv.indexOfText("Черновик, удалю")
        // The item menu opens a popup; delete then asks for confirmation, which dialogOk gives.
        rv.itemAt(pos).findViewById<android.view.View>(R.id.ivMenu).performClick()
        pickPopupItem(main.getString(R.string.publication_delete))
        dialogOk()

        waitUntil("the post deleted") { synchronized(server.db) { co.posts.none { it.text == "Черновик, удалю" } } && rv.indexOfText("Черновик, удалю") < 0 }
    }

    @Test
    fun postOpensWithItsComments() {
        val (main, rv) = openFeed()
        rv.itemAt(rv.indexOfText("Всем привет!")).performClick()
        val screen = next(main) as PublicationActivity
        val list = screen.rv(R.id.rvPublication)
        waitUntil("the post") { settle(20); list.adapter!!.itemCount >= 3 }
        val shown = list.allTexts().flatten()
        assertTrue(shown.toString(), shown.any { it.startsWith("Всем привет!") })
        assertTrue(shown.containsAll(listOf("Отлично выглядит!", "А тёмная тема будет?")))
        snapshot(screen, "publication")
    }

    @Test
    fun storyOpensTheAnnouncementViewerWhichMarksItRead() {
        val (main, rv) = openFeed()
        // Row 0 holds the stories list; the story is found by its «Новый офис» text.
        val stories = rv.itemAt(0).findViewById<RecyclerView>(R.id.rvGroups)
        snapshot(main, "feed")
        val pos = (0 until stories.adapter!!.itemCount).first { stories.itemAt(it).texts().any { t -> t.contains("Новый офис") } }
        stories.itemAt(pos).performClick()
        val viewer = next(main) as AnnouncementViewActivity
        waitUntil("the announcement") { texts(viewer).any { it.contains("Лесной, 5") } }
        // The read mark counts only once user 2 is among the post's views on the server.
        waitUntil("marked as read", 20000) { 2L in serverPost("С понедельника").views }
    }

    @Test
    fun feedTypeSwitchIsSavedOnTheServer() {
        val (main, rv) = openFeed()
        // Row 1 shows the current feed type as its only text; the recommended feed lacks the
        // corporate post.
        assertEquals(main.getString(R.string.publications_recommended), rv.itemAt(1).texts().single())
        assertTrue(rv.indexOfText("Где проведём корпоратив?") < 0)

        rv.itemAt(1).performClick()
        pickPopupItem(main.getString(R.string.publications_all))
        waitUntil("the whole feed") { settle(20); rv.adapter!!.itemCount > 2 && rv.indexOfText("Где проведём корпоратив?") > 0 }
        // The chosen type is stored on the server for user 2 as "AllPublic".
        assertEquals("AllPublic", synchronized(server.db) { co.users.first { it.id == 2L }.feedType })
        assertEquals(main.getString(R.string.publications_all), rv.itemAt(1).texts().single())
    }
}
