package ru.brivavia.deeplinks

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivavia.chat.chats.SingleChatActivity
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.SALES
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.main.SignedInTest
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.references.ReferencesActivity
import ru.brivavia.splash.SplashActivity

/** Links to the company portal open the app's own screens (or the start screen when the app has none for them). */
class DeeplinksTest : SignedInTest() {

    private val portal = "https://company.portal.example/net_home/"

    /** Opens [url] as the system does for a tapped link: the activity the manifest routes it to. */
    private fun view(url: String): Activity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(url, DeeplinksActivity::class.java.name, target)
        return Robolectric.buildActivity(DeeplinksActivity::class.java, intent).setup().get()
    }

    @Test
    fun portalLinksOpenTheirScreens() {
        logIn()
        val post = view(portal + "UserItems/Details/100?comments=1")
        assertOpens(PublicationActivity.createIntent(app, 100), started(post))
        // Closing the post returns to the start of the app
        shadowOf(post).receiveResult(PublicationActivity.createIntent(app, 100), Activity.RESULT_OK, null)
        assertOpens(SplashActivity.createIntent(app), started(post))

        assertOpens(ReferencesActivity.createFormIntent(app, 7), started(view(portal + "CustomForm/7")))
        assertOpens(WikiActivity.createIntent(app, 300, "Страница"), started(view(portal + "Note/300")))
        assertOpens(UserProfileActivity.createIntent(app, 2), started(view(portal + "People/petrova")))
        assertOpens(GroupActivity.createIntent(app, SALES), started(view(portal + "Groups/sales")))
        val chat = Robolectric.buildActivity(DeeplinksActivity::class.java,
            DeeplinksActivity.createIntent(app, Uri.parse(portal + "PrivateMessages?chainId=600"))).setup().get()
        assertOpens(Intent(app, SingleChatActivity::class.java).putExtra("extra.CHAT_ID", 600L), started(chat))

        // A file link asks the server for the file's address, downloads it and goes to the start screen
        val file = view(portal + "Files?fileId=f-plan")
        assertOpens(SplashActivity.createIntent(app), started(file))
        assertEquals("Файл загружается", ShadowToast.getTextOfLatestToast())
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, downloads.requestCount)

        // Pages of another company start the app
        assertOpens(SplashActivity.createIntent(app), started(view("https://north.portal.example/net_home/UserItems/Details/100")))
    }
}
