package ru.brivavia.auth

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.widget.EditText
import io.reactivex.Single
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.internal.di.Injection
import ru.brivavia.splash.SplashActivity
import ru.brivavia.users.User

/** Screen helpers of the sign-in tests. */
abstract class AuthAppTest : AppTest() {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val settings get() = Injection.provideNetworkSettings(app)

    /** Lets the buttons' double-tap guard (DEFAULT_DELAY_MS) pass. */
    fun debounce() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DEFAULT_DELAY_MS + 100))

    fun type(screen: Activity, id: Int, text: String) = screen.findViewById<EditText>(id).setText(text)

    fun click(screen: Activity, id: Int) {
        screen.findViewById<View>(id).performClick()
        waitUntil("the click") { true }
    }

    /** The app's start on a fresh install: the phone login, with [phone] typed and the code asked for. */
    fun sendPhone(phone: String): Activity {
        val login = next(launch(SplashActivity::class.java))
        assertEquals(PhoneLoginActivity::class.java, login.javaClass)
        type(login, ru.team.R.id.etPhone, phone)
        click(login, ru.team.R.id.btnSendCode)
        return next(login)
    }

    /** Signs in through the use case the e-mail login screen runs. */
    fun logInByEmail(login: String, network: String = "https://company.portal.example") =
        await(Injection.provideEmailLoginInteractor(app).execute(LoginByEmail.Params(network, login, "123456")).toSingleDefault(Unit))

    /** The result of a use case, the main looper running meanwhile (the test thread is the app's main thread). */
    fun <T> await(single: Single<T>): T {
        val result = single.test()
        waitUntil("the server's answer") { result.isTerminated }
        return result.assertNoErrors().values()[0]
    }

    fun savedUser(): User = Injection.provideAuthDataSource(app).myUser().blockingGet()
}
