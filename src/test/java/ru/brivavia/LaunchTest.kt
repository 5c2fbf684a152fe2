package ru.brivavia

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.brivavia.auth.phone.PhoneLoginActivity
import ru.brivavia.splash.SplashActivity

/** The README's start command: a fresh install started from the launcher lands on the phone login. */
class LaunchTest : AppTest() {

    @Test
    fun freshInstallLandsOnPhoneLogin() {
        val screen = next(launch(SplashActivity::class.java))
        println("Screen: ${screen.javaClass.name}")
        println("Texts: ${texts(screen)}")
        println("Picture: ${snapshot(screen, "launch")}")
        assertEquals(PhoneLoginActivity::class.java, screen.javaClass)
    }
}
