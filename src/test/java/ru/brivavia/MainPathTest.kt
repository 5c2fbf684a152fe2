/*
 * Signs in end to end against the test server. It types a phone number, reads the SMS code the
 * server recorded for it, and enters that code. Each screen change is awaited with next, which
 * starts the activity the previous screen asked for. The test then matches a feed row to a post by
 * its text, opens it, and checks that the post and all its comments are shown.
 */
package ru.brivavia

import android.app.Activity
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.main.MainActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.splash.SplashActivity
import ru.team.R

/** The main path from the start: splash, phone login, SMS code, main feed, open a post. */
class MainPathTest : AppTest() {

    @Test
    fun fromSplashThroughSmsLoginToAPost() {
        val login = next(launch(SplashActivity::class.java))
        assertEquals(PhoneLoginActivity::class.java, login.javaClass)
        login.findViewById<EditText>(R.id.etPhone).setText("+7 999 000 00 02")
        login.findViewById<android.view.View>(R.id.btnSendCode).performClick()

        val code = next(login)
        assertEquals(AuthCodeActivity::class.java, code.javaClass)
        // The code is looked up under the digits-only form of the number typed above.
        code.findViewById<EditText>(R.id.etAuthCode).setText(server.lastSmsCode("+79990000002"))
        code.findViewById<android.view.View>(R.id.btnEnter).performClick()

        var screen: Activity = next(code)
        // The onboarding screen may or may not appear, so it is skipped only when it is shown.
        if (screen is OnboardingActivity) {
            clickText(screen, "Пропустить")
            screen = next(screen)
        }
        assertEquals(MainActivity::class.java, screen.javaClass)
        val feed = screen.findViewById<RecyclerView>(R.id.rvPublications)
        // the first post that the feed shows, as the stand-in keeps it
        val posts = synchronized(server.db) { server.db.companies[0].posts.toList() }
        var shown: Pair<android.view.View, stub.server.Post>? = null
        waitUntil("a post in the feed") {
            // Only rows that are currently laid out are scanned, and posts with empty text are
            // never used to match a row.
            shown = (0 until feed.childCount).map { feed.getChildAt(it) }.firstNotNullOfOrNull { v ->
                posts.firstOrNull { p -> p.text.isNotEmpty() && texts(screen, v).contains(p.text) }?.let { v to it }
            }
            shown != null
        }
        snapshot(screen, "feed")

        shown!!.first.performClick()
        val post = next(screen)
        assertEquals(PublicationActivity::class.java, post.javaClass)
        val expected = listOf(shown!!.second.text) + shown!!.second.comments.map { it.text }
        waitUntil("the post and its comments") { texts(post).containsAll(expected) }
        snapshot(post, "post")
    }
}
