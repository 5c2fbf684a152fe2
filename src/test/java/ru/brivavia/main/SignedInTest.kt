package ru.brivavia.main

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * Tests that start where the phone login leaves the app: Иван Иванов of «Бривавиа» is signed in through the login use
 * cases as the phone login, company choice and code screens call them.
 */
abstract class SignedInTest : AppTest() {

    val app: MainApp get() = RuntimeEnvironment.getApplication() as MainApp

    fun logIn() {
        // Each test's app starts with empty data, but Injection keeps the NetworkSettings of an earlier test: a fresh install has no session
        Injection.provideNetworkSettings(app).apply { authToken = null; limitedToken = null; baseUrl = null; apiUrl = null }
        val network = Injection.provideGetAvailableCompanies(app).execute(GetAvailableCompanies.Params(IVAN)).blockingGet()
            .first { it.title == "Бривавиа" }
        val state = Injection.providePhoneLoginInteractor(app)
            .execute(LoginByPhone.Params(IVAN, null, network, MainApp.version)).blockingGet() as AuthState.GetToken
        Injection.provideAuthCodeInteractor(app)
            .execute(LoginBySmsCode.Params(state.url, state.confirmationId, server.lastSmsCode(IVAN)!!)).blockingAwait()
    }

    fun <T : Activity> start(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** Signs in, opens the "More" tab of the main screen and taps its row [row]: the screen it starts. */
    fun openFromMore(row: String): Activity {
        logIn()
        val main = start<MainActivity>(MainActivity.createIntent(app))
        main.findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.nav_menu
        waitUntil("the more menu") { main.findViewById<View>(R.id.vgSettings)?.isShown == true }
        tap(main, row)
        return next(main)
    }

    /** Алексей Смирнов starts following Иван (in his own app): the server adds a notification for Иван. */
    fun alexeyFollowsIvan() {
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl + "api/v2/users/follow/$IVAN_ID")
            .header("Authorization", "OAuth ${server.tokenFor("+79990000003")}").build()).execute().close()
    }

    /** The intent [from] started last (waits for it). */
    fun started(from: Activity): Intent {
        var intent: Intent? = null
        waitUntil("an intent from ${from.javaClass.simpleName}") {
            intent = shadowOf(from).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** [actual] opens the screen of [expected] with the same extras. */
    fun assertOpens(expected: Intent, actual: Intent) {
        assertEquals(expected.component?.className, actual.component?.className)
        expected.extras?.keySet()?.forEach { assertEquals(it, expected.extras!!.get(it), actual.extras?.get(it)) }
    }

    /** Taps the shown text [text] where a user would: on the nearest view around it that takes taps. */
    fun tap(activity: Activity, text: String) {
        fun find(v: View): View? = if (!v.isShown) null else if (v is TextView && v.text.toString() == text) v
            else if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) } else null
        var view = find(activity.window.decorView)
        assertTrue("no \"$text\" on ${activity.javaClass.simpleName}: ${texts(activity)}", view != null)
        while (!view!!.hasOnClickListeners() && view.parent is View) view = view.parent as View
        view.performClick()
    }

    /** Taps the row of [list] that shows [text], scrolling the list to it. */
    fun clickRow(list: RecyclerView, text: String) {
        fun has(v: View): Boolean = v is TextView && v.text.toString() == text || v is ViewGroup && (0 until v.childCount).any { has(v.getChildAt(it)) }
        for (position in 0..list.adapter!!.itemCount) {
            shadowOf(Looper.getMainLooper()).idle()
            val row = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { has(it) }
            if (row != null) return row.performClick().let { }
            list.scrollToPosition(position)
        }
        throw AssertionError("no row \"$text\"")
    }

    companion object {
        /**
         * The first TLS exchange of a fresh test JVM loads and instruments the whole TLS and HTTP stack on both ends; on
         * a busy machine that outlasts the app's 10 s read timeout, so it is done once here without one.
         */
        @BeforeClass
        @JvmStatic
        fun warmUp() {
            OkHttpClient.Builder().readTimeout(0, TimeUnit.SECONDS).build()
                .newCall(Request.Builder().url(server.baseUrl + "api/v3/users/by_id/1").build()).execute().close()
        }

        const val IVAN = "+79990000001"
        const val IVAN_ID = 1L
    }
}
