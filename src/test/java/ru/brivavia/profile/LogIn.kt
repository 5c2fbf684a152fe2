package ru.brivavia.profile

import org.robolectric.RuntimeEnvironment
import ru.brivavia.AppTest
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.internal.di.Injection

/** Мария Петрова: the seed user whom the people, events and references tests log in as. */
const val MARIA = "+79990000002"

/**
 * Logs in by phone and SMS code through the use cases the login screens call. The JVM keeps Injection's settings object
 * (with an earlier test's session on an earlier server) from one test to the next: it is emptied first, as on a fresh install.
 */
fun AppTest.logIn(phone: String = MARIA) {
    val app = RuntimeEnvironment.getApplication()
    Injection.provideNetworkSettings(app).apply { authToken = null; limitedToken = null; baseUrl = null; apiUrl = null }
    val state = Injection.providePhoneLoginInteractor(app)
        .execute(LoginByPhone.Params(phone, null, null, MainApp.getVersion())).blockingGet() as AuthState.GetToken
    Injection.provideAuthCodeInteractor(app)
        .execute(LoginBySmsCode.Params(state.url, state.confirmationId, AppTest.server.lastSmsCode(phone)!!)).blockingAwait()
}
