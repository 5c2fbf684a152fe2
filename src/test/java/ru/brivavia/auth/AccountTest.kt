/*
 * Tests what a signed-in user can do with the account: hand the session to the companion app,
 * accept updated usage rules, reach feedback from the problem screen, and log out. Most tests
 * first sign in through logInByEmail from AuthAppTest, which runs the e-mail login use case
 * directly and skips its screen. Activities are built with Robolectric, and their results,
 * finishing state and started intents are read through their shadows. What reached the server is
 * checked in server.db, always read inside synchronized(server.db) because the server answers on
 * other threads.
 */
package ru.brivavia.auth

import android.content.Intent
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.companion.CompanionAuthActivity
import ru.brivavia.auth.fail.FailActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.feedback.FeedbackActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.MainActivity
import ru.brivavia.main.profile.EditProfileActivity
import ru.brivavia.users.User
import ru.team.R

/** A signed-in user's account screens. */
class AccountTest : AuthAppTest() {

    @Test
    fun loginIsGivenToTheCompanionApp() {
        // The login must come first: without a saved session the companion screen rejects at once,
        // as the next test shows.
        logInByEmail("ivanov@brivavia.example")
        val screen = Robolectric.buildActivity(CompanionAuthActivity::class.java).setup().get()
        // The question naming the user is filled in after setup, so the test polls for the text
        // before taking the snapshot.
        waitUntil("the user's name") { texts(screen).contains("Авторизоваться как Иван Иванов?") }
        snapshot(screen, "companion-auth")
        click(screen, R.id.btnEnter)
        // The answer is read from the shadow because the screen finishes itself after the click.
        val answer = shadowOf(screen).resultIntent
        assertEquals(CompanionAuthActivity.COMPANION_AUTH_GRANTED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
        // The token handed over must be one the server knows and owns by user 1, the same id the
        // user JSON below carries.
        val token = answer.getStringExtra(CompanionAuthActivity.EXTRA_TOKEN)!!
        assertEquals(1L, synchronized(server.db) { server.db.tokens[token]!!.userId })
        assertEquals(1L, User.fromJson(answer.getStringExtra(CompanionAuthActivity.EXTRA_USER)!!).id)
        // Both addresses are returned: the site's base URL first and the chat API URL second, each
        // with a trailing slash.
        assertEquals(listOf("https://company.portal.example/net_home/", "https://chat.portal.example/"),
            listOf(answer.getStringExtra(CompanionAuthActivity.EXTRA_BASE_URL), answer.getStringExtra(CompanionAuthActivity.EXTRA_API_URL)))
    }

    @Test
    fun companionAppGetsNothingWithoutALogin() {
        // There is no login here, so the screen decides during setup and is already finishing with
        // the rejected code when setup returns.
        val screen = Robolectric.buildActivity(CompanionAuthActivity::class.java).setup().get()
        assertEquals(CompanionAuthActivity.COMPANION_AUTH_REJECTED, shadowOf(screen).resultCode)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun updatedUsageRulesAreBroughtUpAndAccepted() {
        logInByEmail("orlov@brivavia.example")
        // The main screen starts AgreementActivity by itself because this user's accepted rules
        // version lags behind the company's version.
        val main = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createIntent(app)).setup().get()
        var intent: Intent? = null
        waitUntil("the usage rules") {
            // nextStartedActivity hands out the recorded intents one at a time, so
            // generateSequence stops at the first null and firstOrNull skips any other screen
            // started before the agreement. The poll repeats until the agreement shows up.
            intent = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.component?.className == AgreementActivity::class.java.name }
            intent != null
        }
        // The agreement screen is built from the captured intent, so it gets the same extras the
        // main screen gave it.
        val rules = Robolectric.buildActivity(AgreementActivity::class.java, intent).setup().get()
        waitUntil("the rules text") { texts(rules).contains("Правила использования корпоративной сети") }
        // Back is swallowed here: the rules can't be dismissed without accepting them.
        rules.onBackPressed()
        assertFalse(rules.isFinishing)
        click(rules, R.id.btnAccept)
        waitUntil("the agreement to close") { rules.isFinishing }
        // After acceptance, user 6's rulesAccepted must equal the company's current rulesVersion.
        // Both values are read under the db lock.
        val orlov = synchronized(server.db) { server.db.companies[0].users.first { it.id == 6L } }
        assertEquals(synchronized(server.db) { server.db.companies[0].rulesVersion }, orlov.rulesAccepted)
    }

    @Test
    fun problemScreenExplainsAndLeadsToFeedback() {
        // FailActivity has two entries. From the SMS step, the toolbar shows the problem title and
        // the button leads to feedback.
        val fromSms = Robolectric.buildActivity(FailActivity::class.java, FailActivity.createIntentFromSms(app)).setup().get()
        assertEquals(fromSms.getString(R.string.feedback_problem_with_auth), fromSms.findViewById<Toolbar>(R.id.toolbar).title.toString())
        snapshot(fromSms, "fail")
        val button = fromSms.findViewById<Button>(R.id.btnFeedback)
        assertEquals(fromSms.getString(R.string.feedback_title), button.text.toString())
        button.performClick()
        assertEquals(FeedbackActivity::class.java, next(fromSms).javaClass)
        // Opening feedback leaves the problem screen open underneath.
        assertFalse(fromSms.isFinishing)

        // From the auth step, the same button reads fail_enter and closes the screen instead of
        // opening feedback.
        val fromAuth = Robolectric.buildActivity(FailActivity::class.java, FailActivity.createIntentFromAuth(app)).setup().get()
        assertEquals(fromAuth.getString(R.string.fail_enter), fromAuth.findViewById<Button>(R.id.btnFeedback).text.toString())
        click(fromAuth, R.id.btnFeedback)
        assertTrue(fromAuth.isFinishing)
    }

    @Test
    fun logoutEndsTheSessionAndReturnsToPhoneLogin() {
        logInByEmail("petrova@brivavia.example")
        // The token is taken before logout, because logout clears it from the settings.
        val token = settings.authToken!!
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, EditProfileActivity.createIntent(app)).setup().get()
        click(edit, R.id.btnLogout)
        assertEquals(PhoneLoginActivity::class.java, next(edit).javaClass)
        // The server must have dropped the token, so the session can't be reused.
        assertFalse(synchronized(server.db) { server.db.tokens.containsKey(token) })
        // The saved token, base URL and API URL are all cleared on the device.
        assertEquals(listOf(null, null, null), listOf(settings.authToken, settings.baseUrl, settings.apiUrl))
        // The login-check use case now reports no session.
        assertFalse(Injection.provideCheckUserLoggedIn(app).execute(null).blockingGet())
    }
}
