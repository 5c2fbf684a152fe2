/*
 * Robolectric tests of the references screen: one opens the list, checks its rows and taps the
 * form row, and the other starts the screen straight from a form intent for form 7. In both, the
 * next activity must be the WebView screen. formPage replays that screen's last loaded URL and
 * extra headers through an OkHttp call to the test server, so the page text and the URL's query
 * parameters can be checked.
 */
package ru.brivavia.references

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.profile.logIn
import ru.team.R

/** The intranet references of Мария Петрова and the custom form «Заявка на отпуск» (form 7). */
class ReferencesTest : AppTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedIn() = logIn()

    /** The page the WebView is asked for, fetched the way the WebView would (its URL and headers). */
    private fun formPage(web: Activity): Pair<String, String> {
        val shadow = shadowOf(web.findViewById<WebView>(R.id.webView))
        val url = shadow.lastLoadedUrl
        // The headers the activity passed with its last load are copied onto the request, so the
        // fetched page matches what the WebView would get with them.
        val request = Request.Builder().url(url).apply { shadow.lastAdditionalHttpHeaders.forEach { (k, v) -> header(k, v) } }.build()
        // The body is read inside use so the response is closed; body!! throws if the response has
        // no body.
        return url to OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    }

    @Test
    fun referencesListOpensAFormInTheWebView() {
        val screen = Robolectric.buildActivity(ReferencesActivity::class.java, ReferencesActivity.createIntent(app)).setup().get()
        waitUntil("the references") { texts(screen).contains("Заявка на отпуск") }
        println("References: ${texts(screen)}")
        snapshot(screen, "references")
        assertTrue(texts(screen).containsAll(listOf("Сервисы", "Корпоративная почта", "Заявка на отпуск", "Регламент релизов")))

        rowOf(screen.window.decorView, "Заявка на отпуск")!!.performClick()
        val web = next(screen)
        assertEquals(WebViewActivity::class.java, web.javaClass)
        val (url, page) = formPage(web)
        assertTrue(url, url.startsWith("https://company.portal.example/CustomForm/7?grant_type=home_authorization_code&client_secret=android&code="))
        assertTrue(url, url.endsWith("&current_user_id=2"))
        assertTrue(page, page.contains("Заполняет: Мария Петрова"))
    }

    @Test
    fun formLinkOpensTheFormStraightAway() {
        val screen = Robolectric.buildActivity(ReferencesActivity::class.java, ReferencesActivity.createFormIntent(app, 7)).setup().get()
        val web = next(screen)
        assertEquals(WebViewActivity::class.java, web.javaClass)
        val (url, page) = formPage(web)
        assertTrue(url, url.startsWith("https://company.portal.example/CustomForm/7?"))
        assertTrue(page, page.contains("<h1>Заявка на отпуск</h1>") && page.contains("Заполняет: Мария Петрова"))
    }

    /** The list row (a child of a RecyclerView) that shows [text]. */
    private fun rowOf(v: View, text: String): View? {
        if (v is TextView && v.text.toString() == text) {
            var row: View = v
            // Climbs from the matching TextView up its parents until it reaches the view whose
            // parent is the RecyclerView; if the text sits outside any RecyclerView, the climb
            // reaches a non-View parent and the cast throws.
            while (row.parent !is RecyclerView) row = row.parent as View
            return row
        }
        // Depth-first over children in order: the first match wins, and a leaf that is not a
        // matching TextView gives null.
        return (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { rowOf(g.getChildAt(it), text) } }
    }
}
