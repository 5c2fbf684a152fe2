/*
 * Drives the post composer against the stub server for a user signed in by phone. It is reached
 * four ways: the feed's new-post button, a publication's edit menu item, a feed item's share entry
 * through the group list, and a text shared in by an ACTION_SEND intent. Screens opened for a
 * result hand it back through forResult, which feeds the result to the opener explicitly. After
 * posting, the newest post in the server db is checked field by field. The feed or publication
 * screen is then waited on until it shows the post.
 */
package ru.brivavia.main.post

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.group.SALES
import ru.brivavia.main.MainActivity
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.publications.allTexts
import ru.brivavia.publications.indexOfText
import ru.brivavia.publications.itemAt
import ru.brivavia.publications.logInByPhone
import ru.brivavia.publications.pickPopupItem
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.publications.rv
import ru.brivavia.publications.settle
import ru.brivavia.publications.texts
import ru.brivavia.publications.tree
import ru.team.R

/** The composer (EditPostActivity) as the feed, a post and another app's share open it, for Мария Петрова. */
class EditPostTest : ru.brivavia.AppTest() {

    /**
     * Read fresh on each use; every caller that touches it holds the db lock.
     */
    private val co get() = server.db.companies[0]
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() = logInByPhone("+79990000002")

    /**
     * The post with the highest id is taken as the one just sent, which holds only while ids grow
     * with each new post.
     */
    private fun newest() = synchronized(server.db) { co.posts.maxBy { it.id } }

    private fun openFeed(): Pair<MainActivity, RecyclerView> {
        val main = launch(MainActivity::class.java)
        val rv = main.rv(R.id.rvPublications)
        // More than two adapter items is taken as the posts having loaded.
        waitUntil("the feed") { settle(20); rv.adapter!!.itemCount > 2 }
        settle()
        return main to rv
    }

    /** Waits for the composer to load and be ready to post. */
    private fun composer(from: Activity): EditPostActivity {
        // The cast fails the test if anything other than the composer was started.
        val screen = next(from) as EditPostActivity
        // The post button becoming visible marks the composer as loaded.
        waitUntil("the composer") { settle(20); screen.findViewById<android.view.View>(R.id.btnPost).isShown }
        return screen
    }

    private fun post(screen: EditPostActivity) {
        settle()
        assertTrue(screen.findViewById<android.view.View>(R.id.btnPost).isEnabled)
        screen.findViewById<android.view.View>(R.id.btnPost).performClick()
        // After a successful send the composer finishes itself, and its result must be RESULT_OK.
        waitUntil("the post sent") { settle(20); screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    /** Starts what [from] started for a result, lets [use] work in it and hands its result back to [from]. */
    private fun forResult(from: Activity, use: (Activity) -> Unit) {
        // The request is peeked rather than taken, so next can still consume the same started
        // intent. It is kept so the result can be matched to it.
        val request = shadowOf(from).peekNextStartedActivityForResult().intent
        val screen = next(from)
        use(screen)
        // Delivers the picked screen's result code and data to the opener, as if the system had
        // returned them.
        shadowOf(from).receiveResult(request, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        settle()
    }

    /** Picks a group in the group list [list]. */
    private fun pickGroup(list: Activity, title: String) {
        waitUntil("the groups") { settle(20); texts(list).contains(title) }
        // Takes the first RecyclerView in the window's view tree whose texts include the title.
        val rv = list.window.decorView.tree().filterIsInstance<RecyclerView>().first { it.texts().contains(title) }
        rv.itemAt(rv.indexOfText(title)).performClick()
        settle()
    }

    @Test
    fun postWithAHashtagIsPublishedIntoAGroupAndShownInTheFeed() {
        val (main, rv) = openFeed()
        main.findViewById<android.view.View>(R.id.vgNewPost).performClick()
        forResult(main) { composer ->
            val screen = composer as EditPostActivity
            waitUntil("the composer") { settle(20); screen.findViewById<android.view.View>(R.id.btnPost).isShown }
            screen.findViewById<android.view.View>(R.id.tvGroup).performClick()
            // The group list opened from the composer returns the picked group, which the composer
            // then shows in tvGroup.
            forResult(screen) { pickGroup(it, "Спорт и отдых") }
            assertEquals("Спорт и отдых", screen.findViewById<android.widget.TextView>(R.id.tvGroup).text.toString())
            screen.findViewById<EditText>(R.id.etText).setText("Кто со мной на #волейбол в субботу?")
            post(screen)
            val p = newest()
            assertEquals("Кто со мной на #волейбол в субботу?", p.text)
            assertEquals(13L, p.group)
        }
        // An index above 1 requires the new post to appear at position 2 or later in the feed.
        waitUntil("the new post in the feed") { settle(20); rv.adapter!!.itemCount > 2 && rv.indexOfText("волейбол") > 1 }
    }

    @Test
    fun awardPostThanksAPickedColleagueWithABadge() {
        val (main, _) = openFeed()
        main.findViewById<android.view.View>(R.id.vgNewPost).performClick()
        val screen = composer(main)
        val menu = screen.rv(R.id.rvTopMenu)
        // the second item, «Награда» (an item shows its label once chosen)
        menu.itemAt(1).performClick()
        settle()

        screen.findViewById<android.view.View>(R.id.tvAwardingUser).performClick()
        forResult(screen) { picker ->
            waitUntil("the colleagues") { settle(20); texts(picker).contains("Иван Иванов") }
            val users = picker.window.decorView.tree().filterIsInstance<RecyclerView>().first { it.texts().contains("Иван Иванов") }
            users.itemAt(users.indexOfText("Иван Иванов")).performClick()
            settle()
        }

        val badges = screen.rv(R.id.rvAwards)
        // The badges load only after a colleague has been picked. Профессионал is then chosen by
        // its label.
        waitUntil("the badges") { settle(20); badges.adapter!!.itemCount > 0 }
        badges.itemAt(badges.indexOfText("Профессионал")).performClick()
        screen.findViewById<EditText>(R.id.etTextAward).setText("За отличный отчёт")
        post(screen)

        val p = newest()
        assertEquals("Badge", p.type)
        assertEquals(2L, p.badge)
        // A badge post records its type, the badge id and the ids of the awarded users; id 1 is
        // the Иван Иванов picked above.
        assertEquals(listOf(1L), p.assignees)
        assertEquals("За отличный отчёт", p.text)
    }

    @Test
    fun ownPostIsEditedFromItsScreen() {
        // Publication 100 is the post whose text starts with "Всем привет!". The same id comes
        // back as the repost's source below.
        val screen = Robolectric.buildActivity(PublicationActivity::class.java, PublicationActivity.createIntent(app, 100)).setup().get()
        waitUntil("the post") { settle(20); screen.rv(R.id.rvPublication).adapter!!.itemCount > 0 }
        shadowOf(screen).clickMenuItem(R.id.action_edit)
        forResult(screen) { editor ->
            val text = editor.findViewById<EditText>(R.id.etText)
            // Waits for the existing text to load before replacing it.
            waitUntil("the post's text") { settle(20); text.text.startsWith("Всем привет!") }
            text.setText("Всем привет! Новый дизайн уже на портале.")
            post(editor as EditPostActivity)
        }
        assertEquals("Всем привет! Новый дизайн уже на портале.", synchronized(server.db) { co.posts.first { it.id == 100L }.text })
        // The publication screen must then show the new text in its first item.
        waitUntil("the edited post") { settle(20); screen.rv(R.id.rvPublication).itemAt(0).texts().any { it.contains("уже на портале") } }
    }

    @Test
    fun postIsRepostedIntoAGroupFromTheItemMenu() {
        val (main, rv) = openFeed()
        rv.itemAt(rv.indexOfText("Всем привет!")).findViewById<android.view.View>(R.id.ivMenu).performClick()
        pickPopupItem(main.getString(R.string.publication_share))
        // Sharing goes through the group list first, so it is the group list, not the feed, that
        // starts the composer.
        val groups = next(main)
        pickGroup(groups, "Продажи")
        val screen = composer(groups)
        // The composer shows the shared post's text alongside the new message.
        waitUntil("the shared post") { settle(20); texts(screen).any { it.startsWith("Всем привет!") } }
        screen.findViewById<EditText>(R.id.etText).setText("Коллеги, посмотрите")
        post(screen)

        val p = newest()
        // shared links the repost to the original, which has id 100.
        assertEquals(100L, p.shared)
        assertEquals(SALES, p.group)
        assertEquals("Коллеги, посмотрите", p.text)

        // the feed shows the repost with the original's own date
        val feed = openFeed().second
        waitUntil("the repost in the feed") { settle(20); feed.indexOfText("Коллеги, посмотрите") >= 0 }
        val repost = feed.itemAt(feed.indexOfText("Коллеги, посмотрите"))
        // The original is the first item with a text starting "Всем привет!" and no text
        // containing "Коллеги". This rules out the repost, which shows the original's text too.
        val original = feed.itemAt(feed.allTexts().indexOfFirst { t -> t.any { it.startsWith("Всем привет!") } && t.none { it.contains("Коллеги") } })
        // The repost's date field must show the same date as the original.
        assertEquals(original.findViewById<TextView>(R.id.tvDate).text, repost.findViewById<TextView>(R.id.tvRepostDate).text)
    }

    @Test
    fun textSharedFromAnotherAppIsPostedIntoAPickedGroup() {
        // The share intent is aimed straight at the group list, as a share target would receive
        // it.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Статья о продажах: https://example.org/sales")
        share.setClassName(app, GroupListActivity::class.java.name)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val groups = Robolectric.buildActivity(GroupListActivity::class.java, share).setup().get()
        pickGroup(groups, "Продажи")
        val screen = composer(groups)
        // Waits until the shared text has been put into the composer's text field.
        waitUntil("the shared text") { settle(20); screen.findViewById<EditText>(R.id.etText).text.contains("example.org/sales") }
        post(screen)

        val p = newest()
        assertEquals(SALES, p.group)
        // contains leaves room for anything the composer adds around the shared text, and the text
        // itself is the failure message.
        assertTrue(p.text, p.text.contains("Статья о продажах: https://example.org/sales"))
    }
}
