/*
 * Robolectric tests of where the splash screen sends the user. With a stored login, a push intent
 * opens the profile it names, and the fake server marks that note read. Without a login, the
 * splash asks an installed companion app for one. A granted answer with a token leads to the main
 * screen and saves the user the server returns. A rejected answer, or a granted one without data,
 * leads to phone login.
 */
package ru.brivavia.splash

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.brivavia.auth.AuthAppTest
import ru.brivavia.auth.companion.CompanionAuthActivity
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.main.MainActivity
import ru.brivavia.profile.user.UserProfileActivity

/** Where the launch goes, and the login handed over by the companion messenger app. */
class SplashTest : AuthAppTest() {

    /** Installs the companion app with the activity that the splash asks for a login. */
    private fun installCompanion(): String {
        // The package name comes from the app's own repository, so the test installs the package
        // the splash will look for.
        val pkg = MessengerRepository.getMessengerPackage(app, settings)
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = pkg })
        // Adds the exact component that askCompanion later expects as the request's target.
        pm.addActivityIfNotPresent(ComponentName(pkg, SplashActivity.getCompanyActivityPath()))
        return pkg
    }

    /** Starts the splash with the companion app installed and returns it with the request it sent to the companion. */
    private fun askCompanion(): Pair<Activity, Intent> {
        val pkg = installCompanion()
        val splash = launch(SplashActivity::class.java)
        var request: Intent? = null
        // nextStartedActivity removes the intent it returns, so the first non-null value is
        // captured into request inside the wait.
        waitUntil("the companion login request") { request = shadowOf(splash).nextStartedActivity; request != null }
        assertEquals(ComponentName(pkg, SplashActivity.getCompanyActivityPath()), request!!.component)
        return splash to request!!
    }

    @Test
    fun pushOfALoggedInUserIsMarkedReadAndOpensItsTarget() {
        logInByEmail("ivanov@brivavia.example")
        // Push data as string pairs: note 800, of type new_follower, about user 2.
        val push = mapOf("type" to "new_follower", "notification_id" to "800", "text" to "Новый подписчик", "user_id" to "2")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, SplashActivity.createNotificationIntent(app, push)).setup().get()
        val profile = next(splash)
        assertEquals(UserProfileActivity::class.java, profile.javaClass)
        waitUntil("the follower's profile") { texts(profile).any { it.contains("Мария Петрова") } }
        // Note 800 must now be read on the fake server.
        assertTrue(synchronized(server.db) { server.db.companies[0].notes.first { it.id == 800L }.read })
    }

    @Test
    fun companionAppLoginIsAcceptedAndTheUserIsFetched() {
        val (splash, request) = askCompanion()
        // The token is taken from the fake server for this phone, so it can be checked later as
        // the one saved.
        val token = server.tokenFor("+79990000002")
        shadowOf(splash).receiveResult(request, CompanionAuthActivity.COMPANION_AUTH_GRANTED, Intent()
            .putExtra(CompanionAuthActivity.EXTRA_USER, """{"id":2,"full_name":"Мария Петрова"}""")
            .putExtra(CompanionAuthActivity.EXTRA_TOKEN, token)
            .putExtra(CompanionAuthActivity.EXTRA_BASE_URL, "http://company.portal.example/net_home/")
            .putExtra(CompanionAuthActivity.EXTRA_API_URL, "http://chat.portal.example/"))
        assertEquals(MainActivity::class.java, next(splash).javaClass)
        // The login and phone come from the server, not from the companion's answer
        val me = savedUser()
        assertEquals("petrova@brivavia.example" to "Мария Петрова", me.login to me.fullName)
        // Base and API URLs handed over as http are saved as https, while the token is kept
        // unchanged.
        assertEquals(listOf(token, "https://company.portal.example/net_home/", "https://chat.portal.example/"),
            listOf(settings.authToken, settings.baseUrl, settings.apiUrl))
    }

    @Test
    fun companionAnswerWithoutLoginLeadsToPhoneLogin() {
        val (splash, request) = askCompanion()
        shadowOf(splash).receiveResult(request, CompanionAuthActivity.COMPANION_AUTH_REJECTED, Intent())
        assertEquals(PhoneLoginActivity::class.java, next(splash).javaClass)
        // A second launch sets up the companion again and repeats the request, this time answered
        // granted with no data at all.
        val (again, request2) = askCompanion()
        shadowOf(again).receiveResult(request2, CompanionAuthActivity.COMPANION_AUTH_GRANTED, null)
        assertEquals(PhoneLoginActivity::class.java, next(again).javaClass)
        // Neither answer leaves a token saved.
        assertEquals(null, settings.authToken)
    }
}
