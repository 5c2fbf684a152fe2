/*
 * Checks the feed's paging, pull-to-refresh and the copy kept for the next start. Twelve new posts
 * push the seed posts past the first page, and scrolling to the end must load them. After a pull,
 * a post added on the server must head a page that is again a single one. A second launch draws
 * both the stored and the server's page, and each post must still appear only once.
 */
package ru.brivavia.publications

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brivavia.main.MainActivity
import ru.team.R
import stub.server.Db
import stub.server.Post as ServerPost

/** The feed's pages (10 posts each), pull-to-refresh and the copy kept for the next start. */
class FeedPagingTest : ru.brivavia.AppTest() {

    /**
     * createdAt lies minutesAgo in the past; with 60 - it, post 12 is 48 minutes old and is the
     * newest of the twelve.
     */
    private fun addPost(author: Long, text: String, minutesAgo: Int = 0) = synchronized(server.db) {
        server.db.companies[0].posts += ServerPost(server.db.id(), author, text = text, createdAt = Db.date("-${minutesAgo}m"))
    }

    @Test
    fun feedLoadsMoreOnScrollRefreshesOnPullAndStartsFromItsCopy() {
        logInByPhone("+79990000002")
        (1..12).forEach { addPost(1, "Новость дня №$it", 60 - it) }
        val main = launch(MainActivity::class.java)
        val rv = main.rv(R.id.rvPublications)
        // More than two items means at least one post beyond the stories row and the feed-type
        // row.
        waitUntil("the first page") { settle(20); rv.adapter!!.itemCount > 2 }
        // the stories row, the feed type and one page
        assertEquals(12, rv.adapter!!.itemCount)
        assertTrue(rv.itemAt(2).texts().contains("Новость дня №12"))
        // The seed post sits behind the twelve newer posts, so it is not on the first page;
        // indexOfText gives -1.
        assertTrue(rv.indexOfText("Всем привет!") < 0)

        // Scrolls to the last item on every check, so the next page is requested until the seed
        // post shows.
        waitUntil("the next page") { rv.scrollToPosition(rv.adapter!!.itemCount - 1); settle(50); rv.indexOfText("Всем привет!") > 0 }

        addPost(1, "Свежая новость")
        val srl = main.findViewById<SwipeRefreshLayout>(R.id.srlPublications)
        srl.pull()
        waitUntil("the refreshed feed") { settle(20); !srl.isRefreshing && rv.adapter!!.itemCount > 2 && rv.itemAt(2).texts().contains("Свежая новость") }
        // After the refresh, the feed holds one page again: 2 rows plus 10 posts.
        assertEquals(12, rv.adapter!!.itemCount)
        main.finish()

        // The next start shows the stored page, then the server's one, once each
        val again = launch(MainActivity::class.java)
        val rv2 = again.rv(R.id.rvPublications)
        waitUntil("the feed again") { settle(20); rv2.adapter!!.itemCount > 2 && rv2.itemAt(0).findViewById<android.view.View>(R.id.rvGroups) != null }
        // Keeps each item's first text that is one of this test's posts; equality with distinct()
        // means no post appears twice.
        val texts = rv2.allTexts().map { it.firstOrNull { t -> t.startsWith("Новость дня") || t == "Свежая новость" } }.filterNotNull()
        assertEquals(texts.distinct(), texts)
    }
}
