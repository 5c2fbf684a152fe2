/*
 * Checks the URL handling of NetworkSettings. Values written to baseUrl and apiUrl are read back
 * with https and a trailing slash, and the base-URL listener receives the normalized form. An http
 * string put straight into the default SharedPreferences is upgraded when read, and null clears
 * the value. The second test checks how Connection maps package names to core URLs, with a
 * fallback for unknown packages, and which packages get the network field.
 */
package ru.brivavia.data.network

import android.app.Application
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkSettingsTest {

    private lateinit var settings: NetworkSettings

    @Before
    fun setUp() {
        // Built directly on the Robolectric application rather than through Injection, so these
        // tests need no other app setup.
        settings = NetworkSettings(RuntimeEnvironment.getApplication())
    }

    @Test
    fun urlsAreStoredAndReadAsHttpsWithTrailingSlash() {
        var notified: String? = null
        // The listener is handed the stored value, not the assigned one, as the next assertions
        // show.
        settings.listenForBaseUrlChanges { notified = it }

        settings.baseUrl = "http://portal.example/net_home"
        assertEquals("https://portal.example/net_home/", settings.baseUrl)
        assertEquals("https://portal.example/net_home/", notified)

        settings.apiUrl = "https://api.portal.example/"
        // A value that is already https and ends in a slash comes back unchanged.
        assertEquals("https://api.portal.example/", settings.apiUrl)

        // A plain-http value stored by an older version is upgraded when read.
        @Suppress("DEPRECATION")
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("PREFS_API_URL", "http://old.example/").commit()
        // Passing shows the getter reads preferences and normalizes on every access, not only when
        // a value is written through the setter.
        assertEquals("https://old.example/", settings.apiUrl)

        settings.baseUrl = null
        assertNull(settings.baseUrl)
    }

    @Test
    fun coreUrlAndNetworkFieldFollowThePackageName() {
        val connection = NetworkSettings.Connection
        assertEquals("https://core.portal.example/net_home/", connection.getBaseCoreUrl("ru.brivavia"))
        assertEquals("https://client-a.example/net_home/", connection.getBaseCoreUrl("ru.marka"))
        assertEquals("https://client-b.portal.example/net_home/", connection.getBaseCoreUrl("ru.kingdom"))
        assertEquals("https://client-d.example/net_home/", connection.getBaseCoreUrl("ru.uley"))
        assertEquals("https://client-c.example/net_home/", connection.getBaseCoreUrl("ru.team"))
        // Any package not in the mapping gets the same core URL as ru.brivavia.
        assertEquals(connection.getBaseCoreUrl("ru.brivavia"), connection.getBaseCoreUrl("com.unknown"))

        assertTrue(connection.withNetworkField("ru.brivavia"))
        assertFalse(connection.withNetworkField("ru.team"))
    }
}
