/*
 * Drives the data and domain layer as Injection builds it. The test logs in by email through the
 * login interactor, then deletes the issued token from the test server's db so that the next
 * authorized request is refused. It then checks three outcomes: the 401 reaches the caller as an
 * HttpException, the shared NetworkSettings lose the token and the base URL, and SplashActivity is
 * started. Rx results are gathered in a TestObserver and awaited with waitUntil, so the main
 * looper keeps running while the layer works.
 */
package ru.brivavia.data

import android.app.Application
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import ru.brivavia.AppTest
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.GetAllPublications
import ru.brivavia.splash.SplashActivity

/** The data and domain layer as Injection builds it (MainApp starts it) against the server stand-in. */
class DataLayerTest : AppTest() {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read asks Injection again instead of holding the instance that existed
     * when the test was built.
     */
    private val settings get() = Injection.provideNetworkSettings(app)

    /** Waits for the layer's answer while the main looper runs, as the app's own callers do. */
    private fun <T> Single<T>.answer(): TestObserver<T> = test().also { o -> waitUntil("the layer's answer") { o.isTerminated } }
    /**
     * Fails the test on any error, and single() also fails unless exactly one value was emitted.
     */
    private fun <T> Single<T>.value(): T = answer().assertNoErrors().values().single()
    /**
     * A Completable emits no value, so it is mapped to Unit to reuse the same wait-and-check path.
     */
    private fun Completable.done() = toSingleDefault(Unit).value()

    private fun loginByEmail(login: String, password: String = "123456") = Injection.provideEmailLoginInteractor(app)
        .execute(LoginByEmail.Params("https://company.portal.example", login, password)).done()

    @Test
    fun aRefusedUserTokenEndsTheSession() {
        loginByEmail("petrova@brivavia.example")
        // The token removed is the one login stored in settings, so the server refuses the next
        // request; the lock is held on server.db as other tests hold it when they touch the db.
        synchronized(server.db) { server.db.tokens.remove(settings.authToken) }

        // errors().single() requires exactly one error and no success.
        val error = Injection.provideGetAllPublications().execute(GetAllPublications.Params(null)).answer().errors().single()

        assertEquals(401, (error as HttpException).code())
        assertNull(settings.authToken)
        assertNull(settings.baseUrl)
        // The Application shadow records started activities, which shows that ending the session
        // returns to the splash screen.
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
