/*
 * Tests the phone login paths against the server's auth states: SMS code, a choice between two
 * companies, usage rules for a new phone, registration, a deactivated user and a directory user.
 * Some tests drive the screens from the splash screen. Others run the login use cases directly and
 * build the code or registration screen from the state the server returned. SMS codes are read
 * back with server.lastSmsCode, keyed by the phone number without spaces.
 */
package ru.brivavia.auth

import android.app.Activity
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brivavia.MainApp
import ru.brivavia.agreement.AgreementActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.auth.phone.code.AuthCodeActivity
import ru.brivavia.auth.phone.companies.SelectCompanyActivity
import ru.brivavia.auth.signup.RegisterUserActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.onboarding.OnboardingActivity
import ru.brivavia.splash.SplashActivity
import ru.team.R

/** Phone login, SMS code, company choice, usage rules and registration, against the server stand-in. */
class PhoneLoginTest : AuthAppTest() {

    /**
     * Submits the last code sent to the phone and returns the screen opened next. The phone must
     * be in unspaced form, e.g. "+79990000001", or lastSmsCode finds nothing and the !! throws.
     */
    private fun enterCode(screen: Activity, phone: String): Activity {
        type(screen, R.id.etAuthCode, server.lastSmsCode(phone)!!)
        click(screen, R.id.btnEnter)
        return next(screen)
    }

    @Test
    fun smsCodeOpensTheSession() {
        // Runs the phone login use case with no confirmation and no company chosen. The cast
        // asserts that the server asked for a code, and its url and confirmationId feed the code
        // screen.
        val state = await(Injection.providePhoneLoginInteractor(app)
            .execute(LoginByPhone.Params("+79990000002", null, null, MainApp.getVersion()))) as AuthState.GetToken
        val code = Robolectric.buildActivity(AuthCodeActivity::class.java,
            AuthCodeActivity.createIntent(app, state.url, state.confirmationId)).setup().get()
        // A wrong code is marked on the field; the same form then takes the right one
        type(code, R.id.etAuthCode, "0000")
        // "0000" is refused. The field shows the error, the button switches to "send again", and
        // the form stays visible for another try.
        click(code, R.id.btnEnter)
        val field = code.findViewById<TextInputLayout>(R.id.tilAuthCode)
        waitUntil("the wrong-code message") { field.error != null }
        assertEquals(code.getString(R.string.auth_code_incorrect_code), field.error.toString())
        assertEquals(code.getString(R.string.auth_code_send_again), code.findViewById<Button>(R.id.btnEnter).text.toString())
        assertTrue(field.isShown)

        // Lets the button's double-tap guard pass, so the next tap is not ignored.
        debounce()
        assertEquals(OnboardingActivity::class.java, enterCode(code, "+79990000002").javaClass)
        assertEquals("Мария Петрова", savedUser().fullName)
        // A successful code login saves the site's base URL from the server's answer.
        assertEquals("https://company.portal.example/net_home/", settings.baseUrl)

        // Left while the code is being checked, the screen opens nothing after it is gone
        val again = await(Injection.providePhoneLoginInteractor(app)
            .execute(LoginByPhone.Params("+79990000002", null, null, MainApp.getVersion()))) as AuthState.GetToken
        // The controller is kept, not just the activity, so the screen can be paused, stopped and
        // destroyed below.
        val left = Robolectric.buildActivity(AuthCodeActivity::class.java, AuthCodeActivity.createIntent(app, again.url, again.confirmationId)).setup()
        type(left.get(), R.id.etAuthCode, server.lastSmsCode("+79990000002")!!)
        // The tap starts the check, and the screen is destroyed before the main looper delivers
        // the answer.
        left.get().findViewById<Button>(R.id.btnEnter).performClick()
        left.pause().stop().destroy()
        // waitUntil is given 3000 ms and must time out. A failed runCatching means the destroyed
        // screen started no activity.
        assertFalse(runCatching { waitUntil("a screen opened by the closed one", 3000) { shadowOf(left.get()).nextStartedActivity != null } }.isSuccess)
    }

    @Test
    fun aPhoneInTwoCompaniesChoosesOneAndSignsInThere() {
        // The seeded phone belongs to users in two companies, so a list of companies is shown
        // instead of the code screen.
        val select = sendPhone("+7 999 000 00 01")
        assertEquals(SelectCompanyActivity::class.java, select.javaClass)
        val list = select.findViewById<RecyclerView>(R.id.rvAddresses)
        waitUntil("the companies") { list.childCount == 2 }
        // The filter keeps the names in their shown order, so this also checks the order of the
        // list.
        assertEquals(listOf("Бривавиа", "Северный филиал"), texts(select).filter { it == "Бривавиа" || it == "Северный филиал" })
        snapshot(select, "select-company")
        // Row 1 is the second company. User id 21 and that company's base URL below prove the
        // sign-in went there.
        list.getChildAt(1).performClick()
        val code = next(select)
        assertEquals(AuthCodeActivity::class.java, code.javaClass)
        assertEquals(OnboardingActivity::class.java, enterCode(code, "+79990000001").javaClass)
        assertEquals(21L, savedUser().id)
        assertEquals("https://north.portal.example/net_home/", settings.baseUrl)
    }

    @Test
    fun newPhoneAcceptsTheUsageRulesBeforeRegistering() {
        // This phone is unknown and only one company has open registration, so the list has a
        // single row.
        val select = sendPhone("+7 999 123 45 67")
        val list = select.findViewById<RecyclerView>(R.id.rvAddresses)
        waitUntil("the open company") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        val rules = next(select)
        assertEquals(AgreementActivity::class.java, rules.javaClass)
        waitUntil("the rules") { texts(rules).contains("Правила использования корпоративной сети") }
        assertTrue(texts(rules).any { it.contains("Не передавайте свой пароль") })
        snapshot(rules, "agreement")
        click(rules, R.id.btnAccept)
        // Accepting the rules leads to the registration form and closes the rules screen.
        assertEquals(RegisterUserActivity::class.java, next(rules).javaClass)
        assertTrue(rules.isFinishing)
    }

    @Test
    fun registrationCreatesTheUserAndSignsIn() {
        val phone = "+79991112233"
        // Giving a company with an unknown phone makes the server answer GoToAcceptPolicy. Its url
        // fetches the rules text, whose acceptUrl is then accepted to get the RegisterUser state
        // and its sign-up url.
        val policy = await(Injection.providePhoneLoginInteractor(app).execute(LoginByPhone.Params(phone, null,
            CompanyNetwork("Бривавиа", "company.portal.example"), MainApp.getVersion()))) as AuthState.GoToAcceptPolicy
        val rules = await(Injection.provideGetAgreementText(app).execute(GetAgreementText.Params(policy.url)))
        val signUp = await(Injection.provideAcceptRegistrationAgreement(app)
            .execute(AcceptRegistrationAgreement.Params(phone, rules.acceptUrl))) as AuthState.RegisterUser
        val form = Robolectric.buildActivity(RegisterUserActivity::class.java,
            RegisterUserActivity.createIntent(app, signUp.url, phone, true)).setup().get()
        snapshot(form, "register")
        // The first name is required: nothing is sent without it
        click(form, R.id.btnReady)
        // An empty first name is refused on the device, with an error on its field.
        assertEquals(form.getString(R.string.sign_up_fill_required), form.findViewById<TextInputLayout>(R.id.tilName).error.toString())
        debounce()

        type(form, R.id.etName, "Пётр")
        type(form, R.id.etLastName, "Новиков")
        type(form, R.id.etPosition, "Инженер")
        click(form, R.id.btnReady)
        // A filled form leads to the code screen for the new phone, and the code completes the
        // sign-in.
        val code = next(form)
        assertEquals(AuthCodeActivity::class.java, code.javaClass)
        enterCode(code, phone)
        val me = savedUser()
        assertEquals("Пётр Новиков", me.fullName)
        // The typed position is stored on the server's record of the new user.
        assertTrue(synchronized(server.db) { server.db.companies[0].users.any { it.id == me.id && it.position == "Инженер" } })
    }

    @Test
    fun authStatesOfTheServerRouteThePhoneLogin() {
        // A deactivated user is told the number is not registered
        val login = next(launch(SplashActivity::class.java))
        // The send button follows the phone's length: "+7" alone disables it and a full number
        // enables it.
        val send = login.findViewById<Button>(R.id.btnSendCode)
        type(login, R.id.etPhone, "+7")
        assertFalse(send.isEnabled)
        type(login, R.id.etPhone, "+7 999 000 00 05")
        assertTrue(send.isEnabled)
        click(login, R.id.btnSendCode)
        // Seeded phone 05 belongs to a deactivated user. The server's state for it opens a dialog
        // with the not-registered message.
        waitUntil("the not-registered dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(login.getString(R.string.phone_login_not_registered),
            ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(android.R.id.message).text.toString())
        // Closed, the dialog leaves the form for another number
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // After the dialog is closed, the same form stays usable for another number.
        waitUntil("the form again") { send.isShown }

        // A directory user who never signed up accepts the rules, then is signed up as the existing user
        type(login, R.id.etPhone, "+7 999 000 00 04")
        // Seeded phone 04 is a directory user who never signed up, so the rules come first.
        click(login, R.id.btnSendCode)
        val rules = next(login)
        assertEquals(AgreementActivity::class.java, rules.javaClass)
        waitUntil("the rules") { texts(rules).contains("Правила использования корпоративной сети") }
        click(rules, R.id.btnAccept)
        // After acceptance, the phone login opens again and starts the code screen by itself.
        val existing = next(rules)
        assertEquals(PhoneLoginActivity::class.java, existing.javaClass)
        val code = next(existing)
        assertEquals(AuthCodeActivity::class.java, code.javaClass)
        enterCode(code, "+79990000004")
        assertEquals("Ольга Кузнецова", savedUser().fullName)
    }
}
