/*
 * Tests PublicationActivity for Мария against the server: paging older comments and editing one;
 * writing a comment with a file, then editing, liking, copying, deleting and replying; voting in a
 * poll; downloading a file and opening an image full screen; and links to the author, the group
 * and a hashtag. open builds the screen directly and waits for its list. item scrolls to the row
 * holding a text and lays it out. started launches whatever a click started, so the target screen
 * can be checked in turn.
 */
package ru.brivavia.publications

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Spanned
import android.text.style.URLSpan
import android.widget.EditText
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.by_label.PublicationsListByLabelActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.team.R
import stub.server.Comment as ServerComment
import stub.server.Db
import stub.server.fileUrl
import stub.server.Post as ServerPost

/** A post's screen (PublicationActivity as the feed opens it) for Мария Петрова. */
class PublicationTest : ru.brivavia.AppTest() {

    private val co get() = server.db.companies[0]
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun logIn() = logInByPhone("+79990000002")

    /**
     * Waits until the list has any item, then settles so the remaining rows lay out.
     */
    private fun open(postId: Long): PublicationActivity {
        val screen = Robolectric.buildActivity(PublicationActivity::class.java, PublicationActivity.createIntent(app, postId)).setup().get()
        waitUntil("post $postId") { settle(20); screen.rv(R.id.rvPublication).adapter!!.itemCount > 0 }
        settle()
        return screen
    }

    /**
     * indexOfText gives -1 for a missing text, and then itemAt fails on its non-null assertion, so
     * a missing text fails the test.
     */
    private fun PublicationActivity.item(text: String) = rv(R.id.rvPublication).let { it.itemAt(it.indexOfText(text)) }

    /**
     * Throws when the id is absent; callers take the db lock where they need it.
     */
    private fun post(id: Long) = co.posts.first { it.id == id }

    /** Starts what [from] started last, resolving an implicit intent through the manifest. */
    private fun started(from: Activity): Activity {
        val intent = shadowOf(from).nextStartedActivity!!
        // An explicit intent names its class; otherwise the package manager resolves the activity
        // from the manifest.
        val cls = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity::class.java), intent).setup().get()
    }

    @Test
    fun olderCommentsArePagedInAndOneIsEdited() {
        // Creates a post by user 1 with 13 comments. Comment 1 is by user 2, Мария, and the rest
        // are by user 3.
        val id = synchronized(server.db) {
            ServerPost(server.db.id(), 1, text = "Обсуждение", createdAt = Db.now()).also { p ->
                (1..13).forEach { p.comments += ServerComment(server.db.id(), if (it == 1) 2 else 3, "Комментарий $it", Db.now()) }
                co.posts += p
            }.id
        }
        val screen = open(id)
        val list = screen.rv(R.id.rvPublication)
        fun comments() = list.allTexts().flatten().filter { it.startsWith("Комментарий ") }
        // The screen first shows the last ten comments, 4 to 13.
        assertEquals((4..13).map { "Комментарий $it" }, comments())

        // The show-previous row loads the other three, then disappears.
        screen.item(screen.getString(R.string.items_show_prev_comments)).performClick()
        waitUntil("older comments") { settle(20); comments().size == 13 }
        assertEquals((1..13).map { "Комментарий $it" }, comments())
        assertTrue(list.indexOfText(screen.getString(R.string.items_show_prev_comments)) < 0)

        // her older comment is not on the post's refreshed last page; editing it leaves the screen ready to send
        screen.item("Комментарий 1").findViewById<TextView>(R.id.tvText).performClick()
        dialogItem(screen.getString(R.string.publication_option_edit_comment))
        val message = screen.findViewById<EditText>(R.id.etMessage)
        waitUntil("the text to edit") { message.text.toString() == "Комментарий 1" }
        message.setText("Комментарий 1 исправлен")
        settle()
        screen.findViewById<android.view.View>(R.id.ivSend).performClick()
        // comments[0] is Comment 1, so the server must hold the edited text there.
        waitUntil("the edit on the server") { settle(20); synchronized(server.db) { post(id).comments[0].text } == "Комментарий 1 исправлен" }
        waitUntil("the send button back") { settle(20); screen.findViewById<android.view.View>(R.id.ivSend).isShown }
    }

    @Test
    fun commentIsWrittenWithAFileThenEditedLikedCopiedAndDeleted() {
        val screen = open(100)
        val message = screen.findViewById<EditText>(R.id.etMessage)

        // attach a file: the system's file picker (a device part) hands back a file
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        screen.findViewById<android.view.View>(R.id.ivAttachment).performClick()
        val file = File(app.cacheDir, "смета.txt").apply { writeText("итого 100") }
        Activity::class.java.getDeclaredMethod("onActivityResult", Int::class.java, Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(screen, 222, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        message.setText("Смета во вложении")
        settle()
        screen.findViewById<android.view.View>(R.id.ivSend).performClick()
        waitUntil("the comment") { settle(20); screen.rv(R.id.rvPublication).indexOfText("Смета во вложении") > 0 }
        // The sent comment is the post's last one; its single file id maps to a server file named
        // смета.txt.
        val sent = synchronized(server.db) { post(100).comments.last() }
        assertEquals("Смета во вложении", sent.text)
        assertEquals("смета.txt", server.db.files[sent.files.single()]!!.name)
        assertTrue(screen.item("Смета во вложении").texts().contains("смета.txt"))

        // edit
        settle()
        screen.item("Смета во вложении").findViewById<TextView>(R.id.tvText).performClick()
        dialogItem(screen.getString(R.string.publication_option_edit_comment))
        waitUntil("the text to edit") { message.text.toString() == "Смета во вложении" }
        message.setText("Смета исправлена")
        settle()
        screen.findViewById<android.view.View>(R.id.ivSend).performClick()
        // sent is the server's own comment object, so its text shows the edit without another
        // lookup.
        waitUntil("the edited comment") { settle(20); sent.text == "Смета исправлена" && screen.rv(R.id.rvPublication).indexOfText("Смета исправлена") > 0 }

        // like
        screen.item("Смета исправлена").findViewById<TextView>(R.id.tvLikesCount).performClick()
        // The like adds user 2 to the comment's likes and shows a count of 1.
        waitUntil("the comment's like") { settle(20); 2L in sent.likes && screen.item("Смета исправлена").findViewById<TextView>(R.id.tvLikesCount).text.toString() == "1" }

        // copy
        settle()
        screen.item("Смета исправлена").findViewById<TextView>(R.id.tvText).performClick()
        dialogItem(screen.getString(R.string.publication_option_copy_text))
        assertTrue((app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.contains("Смета исправлена"))

        // delete
        settle()
        screen.item("Смета исправлена").findViewById<TextView>(R.id.tvText).performClick()
        dialogItem(screen.getString(R.string.publication_option_delete))
        waitUntil("the comment deleted") { settle(20); synchronized(server.db) { post(100).comments.none { it.id == sent.id } } && screen.rv(R.id.rvPublication).indexOfText("Смета исправлена") < 0 }

        // reply to a colleague's comment puts their alias into the message
        settle()
        screen.item("Отлично выглядит!").findViewById<android.view.View>(R.id.ivReply).performClick()
        // Replying to user 1's comment fills the message with "@" plus user 1's alias and a space.
        assertEquals("@${co.users.first { it.id == 1L }.alias} ", message.text.toString())
    }

    @Test
    fun voteInAPollIsCountedAndMoved() {
        var screen = open(102)
        // Each answer row yields its option name and its percent.
        fun percents() = screen.item("Боулинг").findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvPollAnswers).allTexts()
        fun votes() = synchronized(server.db) { post(102).poll!!.options.map { it.votes.toList() } }
        fun click(option: Int) { settle(); screen.item("Боулинг").findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvPollAnswers).itemAt(option).performClick() }
        // At first only the first option has votes, so it shows 100% and the others 0%.
        assertEquals(listOf(listOf("Загородный клуб", "100%"), listOf("Ресторан в центре", "0%"), listOf("Боулинг", "0%")), percents())

        // each option is voted for on its own; percents are relative to the most voted option
        click(1)
        // She votes for the second option as well; with one vote each, both top options show 100%.
        waitUntil("the second vote") { votes() == listOf(listOf(2L), listOf(2L), emptyList()) }
        assertEquals(listOf(listOf("Загородный клуб", "100%"), listOf("Ресторан в центре", "100%"), listOf("Боулинг", "0%")), percents())
        // later, on the post opened again, the first vote is withdrawn
        screen.finish()
        screen = open(102)
        // Clicking an option she already voted for withdraws her vote; the second option is then
        // the only one voted for, at 100%.
        click(0)
        waitUntil("the first vote withdrawn") { votes() == listOf(emptyList(), listOf(2L), emptyList()) }
        assertEquals(listOf(listOf("Загородный клуб", "0%"), listOf("Ресторан в центре", "100%"), listOf("Боулинг", "0%")), percents())
    }

    @Test
    fun fileAttachmentIsDownloadedAndAnnouncementImageOpensFullScreen() {
        val files = open(101)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val name = server.db.files["f-plan"]!!.name
        // drop(1) skips the row itself; the file entry is the descendant inside a nested
        // RecyclerView that shows the file name.
        files.item(name).tree().drop(1).first { it.parent is androidx.recyclerview.widget.RecyclerView && it.texts().contains(name) }.performClick()
        waitUntil("the download") { ShadowToast.getTextOfLatestToast()?.contains(name) == true }
        val dm = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager)
        waitUntil("the download request") { dm.requestCount > 0 }
        // Scans request ids 0 to requestCount for the first recorded request; its URI must equal
        // the server's URL for the file.
        assertEquals(co.fileUrl("f-plan"), shadowOf((0L..dm.requestCount).firstNotNullOf { dm.getRequest(it) }).uri.toString())

        val announcement = open(103)
        announcement.item("Лесной, 5").findViewById<android.view.View>(R.id.ivAnnouncementImage).performClick()
        assertEquals(FullScreenActivity::class.java, started(announcement).javaClass)
    }

    @Test
    fun authorGroupAndHashtagOpenTheirScreens() {
        val screen = open(101)
        // The author name opens the profile, and the group label opens GroupActivity; each is
        // launched through started.
        screen.item("План продаж").findViewById<TextView>(R.id.tvName).performClick()
        val profile = started(screen)
        assertEquals(UserProfileActivity::class.java, profile.javaClass)
        waitUntil("the author's profile") { texts(profile).any { it.contains("Иван") } }

        settle()
        screen.item("План продаж").findViewById<TextView>(R.id.tvIntoGroup).performClick()
        val group = started(screen)
        assertEquals(GroupActivity::class.java, group.javaClass)
        waitUntil("the group") { texts(group).contains("Продажи") }

        // a #tag link inside the text lists the posts with that tag
        val tagged = open(100)
        // Takes the post's text view; its URLSpan whose url contains "label" is the hashtag link,
        // and clicking it starts the by-label list.
        val text = tagged.item("Всем привет!").tree().first { it is TextView && it.text.startsWith("Всем привет!") } as TextView
        (text.text as Spanned).getSpans(0, text.text.length, URLSpan::class.java).single { it.url.contains("label") }.onClick(text)
        val byLabel = started(tagged)
        assertEquals(PublicationsListByLabelActivity::class.java, byLabel.javaClass)
        waitUntil("posts with #дизайн") { settle(20); texts(byLabel).any { it.startsWith("Всем привет!") } }

        // Turned, the kept list draws its posts in the new screen
        val list = Robolectric.buildActivity(PublicationsListByLabelActivity::class.java, byLabel.intent).setup()
        waitUntil("the posts") { settle(20); texts(list.get()).any { it.startsWith("Всем привет!") } }
        // recreate imitates turning the device; each drawn row's context must be the new activity.
        val turned = list.recreate().get()
        val rows = turned.rv(R.id.rvPublications)
        waitUntil("the posts drawn again") { settle(20); rows.childCount > 0 }
        assertTrue((0 until rows.childCount).all { rows.getChildAt(it).context === turned })
    }
}
