/*
 * Checks that VIEW intents carrying the app's own link scheme open the user profile, group and
 * label screens, and that each screen shows what the link names. The helper asks the package
 * manager to resolve the intent and then builds and sets up whichever activity it picked. The
 * manifest's intent filters therefore decide the result, and the test does not choose the class
 * itself.
 */
package ru.brivavia.deeplinks

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import ru.brivavia.group.GroupActivity
import ru.brivavia.main.SignedInTest
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.by_label.PublicationsListByLabelActivity

/** The app's own links inside posts (brivavia://user/<id>, group/<id>, label/<tag>) open the person, group and tag. */
class OpenByIdTest : SignedInTest() {

    private fun view(link: String): Activity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // If no intent filter matches, resolveActivity returns null and the !! throws here, before
        // any assertion runs.
        val cls = Class.forName(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    @Test
    fun appLinksOpenTheUserTheGroupAndTheTag() {
        logIn()
        val user = view("brivavia://user/2")
        assertEquals(UserProfileActivity::class.java, user.javaClass)
        // The name is waited for rather than asserted at once, because it need not be on screen
        // right after setup.
        waitUntil("Мария's profile") { "Мария Петрова" in texts(user) }

        val group = view("brivavia://group/10")
        assertEquals(GroupActivity::class.java, group.javaClass)
        waitUntil("the group") { "Продажи" in texts(group) }

        // The tag is percent-encoded, so its non-ASCII letters survive in the URI path.
        val tag = view("brivavia://label/" + Uri.encode("дизайн"))
        assertEquals(PublicationsListByLabelActivity::class.java, tag.javaClass)
        waitUntil("the post with the tag") { texts(tag).any { it.contains("Запускаем новый #дизайн") } }
        // The action bar title is the tag with a leading "#", so "дизайн" shows as "#дизайн".
        assertEquals("#дизайн", (tag as AppCompatActivity).supportActionBar!!.title)
        // Links without a numeric id open their screens rather than crash them.
        view("brivavia://user/anna")
        view("brivavia://group")
        println("Picture: ${snapshot(tag, "label")}")
    }
}
