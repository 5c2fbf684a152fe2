/*
 * Covers a group's documents tab: a folder, a wiki page and its links, a missing page, and a file
 * download. Each test logs in, reaches the documents list through openGroupDocs, then moves on
 * screen by screen with next(). The wiki checks read what the WebView was given through its
 * Robolectric shadow. Link taps are simulated by calling the page's WebViewClient directly with a
 * hand-built request. The download test checks the request given to the DownloadManager, then
 * fetches the same URL with its Authorization header, so the session header alone must get the
 * file.
 */
package ru.brivavia.group

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.brivavia.AppTest
import ru.brivavia.deeplinks.DeeplinksActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.team.R

/** G7 group documents (folders, files, wiki), G8 a wiki page, FV4 downloading a file. */
class GroupDocsTest : AppTest() {

    @Before
    fun start() = logIn()

    @Test
    fun foldersFilesAndAWikiPage() {
        val (screen, docs) = openGroupDocs()
        waitUntil("documents") { docs.shownTexts().containsAll(listOf("Презентации", "План продаж.txt")) }
        docs.tapRow("Презентации")
        val folder = next(screen)
        // The folder screen must show the folder's own name.
        assertTrue("Презентации" in texts(folder))
        val inFolder = folder.findViewById<RecyclerView>(R.id.rvDocs)
        waitUntil("the folder's documents") { inFolder.shownTexts().containsAll(listOf("Архив", "Как готовить презентацию", "Шаблон презентации.txt")) }
        println("Picture: ${snapshot(folder, "group-folder")}")

        inFolder.tapRow("Как готовить презентацию")
        // The cast fails if the tapped row opened any screen other than WikiActivity.
        val wiki = next(folder) as WikiActivity
        assertTrue("Как готовить презентацию" in texts(wiki))
        val web = wiki.view<WebView>(R.id.webView)
        // lastLoadData stays null until the page's content has been handed to the WebView.
        waitUntil("the page") { shadowOf(web).lastLoadData != null }
        // The page is loaded as Base64 data, so it is decoded before being compared with the HTML.
        assertEquals("<p>Не больше 10 слайдов, одна мысль на слайд.</p>", String(Base64.decode(shadowOf(web).lastLoadData.data, Base64.DEFAULT)))

        // A tapped link to a portal page opens the app's screen for it; other links stay in the page
        assertTrue(web.opensItself("https://company.portal.example/net_home/People/petrova"))
        // A portal person link must start DeeplinksActivity; component!! fails if the started
        // intent names no component.
        assertEquals(DeeplinksActivity::class.java.name, shadowOf(wiki).nextStartedActivity.component!!.className)
        // A portal path that is not a person page, and a person-like path on another host, both
        // return false, so the WebView loads them itself.
        assertFalse(web.opensItself("https://company.portal.example/net_home/Notebook"))
        assertFalse(web.opensItself("https://example.org/team/People/anna"))
    }

    /** Whether the wiki page hands a tap on a link to [url] to the app instead of loading it. */
    private fun WebView.opensItself(url: String) = shadowOf(this).webViewClient.shouldOverrideUrlLoading(this, object : WebResourceRequest {
        // Only the URL varies; the other members describe a user's tap in the main frame with GET
        // and no headers.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    })

    @Test
    fun aMissingWikiPageShowsTheServersMessage() {
        // Page id 999 is not a page on the stub server; the screen must show the server's own
        // message.
        val wiki = Robolectric.buildActivity(WikiActivity::class.java, WikiActivity.createIntent(appContext, 999, "Удалённая")).setup().get()
        waitUntil("the error") { texts(wiki).contains("Страница не найдена") }
    }

    @Test
    fun downloadAFileWithTheSession() {
        // Write permission to external storage is granted before the tap that downloads.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val (_, docs) = openGroupDocs()
        waitUntil("documents") { "План продаж.txt" in docs.shownTexts() }
        docs.tapRow("План продаж.txt")
        // The toast text is formatted with the file name, so it also confirms which file was
        // queued.
        waitUntil("queued") { ShadowToast.getTextOfLatestToast() == appContext.getString(R.string.file_download_added_queue, "План продаж.txt") }

        val manager = shadowOf(appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        waitUntil("the download") { manager.requestCount == 1 }
        // Request ids 0 to 3 are probed; single() fails unless exactly one request exists among
        // them.
        val request = shadowOf((0L..3L).mapNotNull { manager.getRequest(it) }.single())
        assertEquals("План продаж.txt", request.title)
        // single() fails unless the Authorization header appears exactly once; its value is reused
        // for the fetch below.
        val auth = request.requestHeaders.single { it.first == "Authorization" }.second
        assertTrue(auth.startsWith("OAuth "))
        // What the download manager fetches with that header
        val body = OkHttpClient().newCall(Request.Builder().url(request.uri.toString()).header("Authorization", auth).build()).execute().body!!.string()
        assertEquals("План продаж на квартал: 1 000 000 ₽. Выполнено: 1 050 000 ₽.", body)
    }
}
