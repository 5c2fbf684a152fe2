/*
 * Tests the e-mail login: reaching it from the phone login, a sign-in that succeeds, form errors,
 * password restore through mail, and the e-mail login that follows a confirmed phone with no
 * match. Screens are driven through AuthAppTest's type, click and next helpers. Results are
 * checked in the saved user, the network settings and server.db. The last test changes the seeded
 * companies and users, and its finally block reopens registration.
 */
package ru.brivavia.auth

import android.app.Activity
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.auth.email.EmailLoginActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.restore.RestorePasswordActivity
import ru.brivavia.onboarding.OnboardingActivity
import ru.team.R

/** Phone confirmation, e-mail login and password restore, against the server stand-in. */
class EmailLoginTest : AuthAppTest() {

    /** The e-mail login as a user reaches it: from the phone login's "e-mail" button. */
    private fun emailLogin(): Activity {
        // On a fresh install the splash screen leads to the phone login. The e-mail form is only
        // reached through that screen's button.
        val phoneLogin = next(launch(ru.brivavia.splash.SplashActivity::class.java))
        click(phoneLogin, R.id.btnEmailLogin)
        return next(phoneLogin).also { assertEquals(EmailLoginActivity::class.java, it.javaClass) }
    }

    private fun fill(screen: Activity, address: String, login: String, password: String) {
        type(screen, R.id.etNetAddress, address)
        type(screen, R.id.etLogin, login)
        type(screen, R.id.etPassword, password)
    }

    @Test
    fun emailLoginOpensTheSession() {
        val screen = emailLogin()
        snapshot(screen, "email-login")
        // The password "123456" is the one the seeded accounts accept.
        fill(screen, "https://company.portal.example", "petrova@brivavia.example", "123456")
        click(screen, R.id.btnEnter)
        assertEquals(OnboardingActivity::class.java, next(screen).javaClass)
        assertEquals("Мария Петрова", savedUser().fullName)
        // The chat API address is saved from the server's answer at login, not typed by the user.
        assertEquals("https://chat.portal.example/", settings.apiUrl)
    }

    @Test
    fun emailFormMessages() {
        val screen = emailLogin()
        fill(screen, "https://company.portal.example", "", "")
        click(screen, R.id.btnEnter)
        // Empty login and password are refused on the device with an error on the login field,
        // before any request is made.
        assertEquals(screen.getString(R.string.email_login_fill_required), screen.findViewById<TextInputLayout>(R.id.tilLogin).error.toString())
        // The enter button ignores a second tap within DEFAULT_DELAY_MS. Without this wait, the
        // next click would be dropped.
        debounce()
        fill(screen, "https://company.portal.example", "petrova@brivavia.example", "654321")
        click(screen, R.id.btnEnter)
        waitUntil("the refusal") { texts(screen).contains(screen.getString(R.string.email_login_error_wrong_login_or_pass)) }
        // A wrong password leaves no token saved.
        assertEquals(null, settings.authToken)
    }

    @Test
    fun restoredPasswordFromTheMailSignsIn() {
        val screen = emailLogin()
        fill(screen, "https://company.portal.example", "smirnov@brivavia.example", "")
        click(screen, R.id.btnForget)
        val restore = next(screen)
        assertEquals(RestorePasswordActivity::class.java, restore.javaClass)
        assertTrue(texts(restore).contains("smirnov@brivavia.example"))
        snapshot(restore, "restore-password")
        click(restore, R.id.btnRestore)
        waitUntil("the restored dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(restore.getString(R.string.restore_password_password_successfully_restored),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())

        // The server mails a new password. The test takes the first run of six digits from the
        // last mail sent to that login.
        val password = Regex("\\d{6}").find(server.lastMail("smirnov@brivavia.example")!!)!!.value
        // The password is typed into the e-mail screen, which stays alive under the restore
        // screen.
        type(screen, R.id.etPassword, password)
        debounce()
        click(screen, R.id.btnEnter)
        assertEquals(OnboardingActivity::class.java, next(screen).javaClass)
        assertEquals("Алексей Смирнов", savedUser().fullName)
    }

    @Test
    fun confirmedPhoneIsAddedToTheProfileAtEmailLogin() {
        val phone = "+79995550001"
        // Registration is closed in all companies and this user's phone is blanked. The confirmed
        // phone then matches no account and no open company, so the code step leads to the e-mail
        // login.
        val anna = synchronized(server.db) {
            server.db.companies.forEach { it.openRegistration = false }
            server.db.companies[1].users.first { it.login == "sokolova@north.example" }.also { it.phone = "" }
        }
        try {
            val code = sendPhone("+7 999 555 00 01")
            assertEquals(AuthCodeActivity::class.java, code.javaClass)
            waitUntil("the code form") { code.findViewById<android.view.View>(R.id.btnEnter).isShown }
            // The code is read from the SMS the server last sent to the phone in its unspaced
            // form.
            type(code, R.id.etAuthCode, server.lastSmsCode(phone)!!)
            click(code, R.id.btnEnter)
            val screen = next(code)
            assertEquals(EmailLoginActivity::class.java, screen.javaClass)
            fill(screen, "https://north.portal.example", "sokolova@north.example", "123456")
            click(screen, R.id.btnEnter)
            assertEquals(OnboardingActivity::class.java, next(screen).javaClass)
            // Signing in after the phone was confirmed writes that phone onto the server's user
            // record.
            assertEquals(phone, synchronized(server.db) { anna.phone })
            assertEquals("Анна Соколова", savedUser().fullName)
        } finally {
            // Registration in company 0 is reopened even when an assertion above fails.
            synchronized(server.db) { server.db.companies[0].openRegistration = true }
        }
    }
}
