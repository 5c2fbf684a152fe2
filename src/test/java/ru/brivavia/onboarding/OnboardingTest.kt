/*
 * Signs in by email, then checks that the splash screen forwards to the onboarding slides, which
 * must include the cross-auth release title. Tapping «Пропустить» must open MainActivity and
 * finish the slides. A second splash launch must then go straight to MainActivity, so the slides
 * are shown only once.
 */
package ru.brivavia.onboarding

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brivavia.auth.AuthAppTest
import ru.brivavia.main.MainActivity
import ru.brivavia.splash.SplashActivity

/** "What's new" once after sign-in, then straight to the main screen. */
class OnboardingTest : AuthAppTest() {

    @Test
    fun whatsNewIsShownOnceAfterLoginThenTheSplashGoesToMain() {
        logInByEmail("ivanov@brivavia.example")
        val intro = next(launch(SplashActivity::class.java))
        assertEquals(OnboardingActivity::class.java, intro.javaClass)
        waitUntil("the slides") { texts(intro).isNotEmpty() }
        println("Onboarding: ${texts(intro)}")
        snapshot(intro, "onboarding")
        assertTrue(texts(intro).contains(app.getString(ru.team.R.string.release_crossauth_title)))
        clickText(intro, "Пропустить")
        assertEquals(MainActivity::class.java, next(intro).javaClass)
        assertTrue(intro.isFinishing)

        assertEquals(MainActivity::class.java, next(launch(SplashActivity::class.java)).javaClass)
    }
}
