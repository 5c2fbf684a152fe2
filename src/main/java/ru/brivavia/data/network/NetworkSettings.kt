package ru.brivavia.data.network

import android.content.Context
import android.preference.PreferenceManager

import timber.log.Timber

class NetworkSettings(context: Context) {

    private companion object {
        const val PREFS_BASE_URL = "PREFS_BASE_URL"
        const val PREFS_API_URL = "PREFS_API_URL"
        const val LIMITED_TOKEN = "LIMITED_TOKEN"
        const val AUTH_TOKEN = "AUTH_TOKEN"
    }

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Listeners can only be added, never removed, so each one stays for the life of this instance.
     * It is called on every baseUrl write, including writes of null.
     */
    private val baseUrlObservers = mutableListOf<(url: String?) -> Unit>()

    fun listenForBaseUrlChanges(listener: (String?) -> Unit) {
        baseUrlObservers.add(listener)
    }

    private val apiUrlObservers = mutableListOf<(url: String?) -> Unit>()

    fun listenForApiUrlChanges(listener: (String?) -> Unit) {
        apiUrlObservers.add(listener)
    }

    /**
     * The getter also runs secureUrl, so an http address already in preferences is returned as
     * https.
     */
    var apiUrl: String?
        get() = prefs.getString(PREFS_API_URL, null).secureUrl()
        set(value) {

            var newValue: String? = value
            if (newValue != null && !newValue.endsWith("/")) {
                newValue += "/"
            }

            val securedUrl = newValue.secureUrl()
            Timber.i("SecuredUrl: $securedUrl")
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so a listener that reads apiUrl back sees the new value.
            prefs.edit()
                .putString(PREFS_API_URL, securedUrl)
                .apply()

            apiUrlObservers.forEach {
                Timber.i("Notified apiUrlObserver")
                it.invoke(securedUrl)
            }
        }

    /**
     * Mirrors the apiUrl setter step for step, with its own preference key and its own listener
     * list.
     */
    var baseUrl: String?
        get() = prefs.getString(PREFS_BASE_URL, null).secureUrl()
        set(value) {

            var newValue: String? = value

            if (newValue != null && !newValue.endsWith("/")) {
                newValue += "/"
            }

            val securedUrl = newValue.secureUrl()
            Timber.i("SecuredUrl: $securedUrl")
            prefs.edit()
                .putString(PREFS_BASE_URL, securedUrl)
                .apply()

            baseUrlObservers.forEach {
                Timber.i("Notified baseUrlObserver")
                it.invoke(securedUrl)
            }
        }


    var limitedToken: String?
        get() = prefs.getString(LIMITED_TOKEN, null)
        set(value) {
            // commit writes synchronously and its boolean result is ignored, unlike the address
            // setters, which use apply.
            prefs.edit()
                .putString(LIMITED_TOKEN, value)
                .commit()
        }

    var authToken: String?
        get() = prefs.getString(AUTH_TOKEN, null)
        set(value) {
            prefs.edit()
                .putString(AUTH_TOKEN, value)
                .commit()
        }


    // Stored addresses are always switched to HTTPS
    private fun String?.secureUrl(): String? {
        return this?.replace("http://", "https://")
    }

    object Connection {

        /**
         * Both timeouts are plain numbers; the time unit is chosen wherever they are used.
         */
        const val CONNECTION_TIMEOUT = 30L
        const val READ_TIMEOUT = 30L

        const val PUBLIC_TEST_URL = "https://demo.portal.example/net_home/"
        const val PUBLIC_TEST_PHONE = "+70000000000"

        private const val BASE_CORE_URL_DEV_BRIVAVIA = "https://core.portal.example/net_home/"
        private const val BASE_CORE_URL_PROD_BRIVAVIA = "https://core.portal.example/net_home/"
        private const val BASE_CORE_URL_DEV_MARKA = "https://client-a.example/net_home/"
        private const val BASE_CORE_URL_PROD_MARKA = "https://client-a.example/net_home/"
        private const val BASE_CORE_URL_DEV_KINGDOM = "https://client-b.portal.example/net_home/"
        private const val BASE_CORE_URL_PROD_KINGDOM = "https://client-b.portal.example/net_home/"
        private const val BASE_CORE_URL_DEV_ULEY = "https://client-d.example/net_home/"
        private const val BASE_CORE_URL_PROD_ULEY = "https://client-d.example/net_home/"
        private const val BASE_CORE_URL_DEV_TEAM = "https://client-c.example/net_home/"
        private const val BASE_CORE_URL_PROD_TEAM = "https://client-c.example/net_home/"

        const val HTTP_LOGGING_HOST = "192.168.1.168"
        const val HTTP_LOGGING_PORT = 8443
        const val HTTP_LOGGING_PATH = "api/v1/logs.send"
        const val HTTP_LOGGING_SCHEME = "https"
        const val HTTP_LOGGING_URL =
                "$HTTP_LOGGING_SCHEME://$HTTP_LOGGING_HOST:$HTTP_LOGGING_PORT/$HTTP_LOGGING_PATH"

        fun getBaseCoreUrl(packageName: String): String {
            // Any package name not listed falls back to the same address as the first branch.
            return when (packageName) {
                "ru.brivavia" -> BASE_CORE_URL_PROD_BRIVAVIA
                "ru.marka" -> BASE_CORE_URL_PROD_MARKA
                "ru.kingdom" -> BASE_CORE_URL_PROD_KINGDOM
                "ru.uley" -> BASE_CORE_URL_PROD_ULEY
                "ru.team" -> BASE_CORE_URL_PROD_TEAM
                else -> BASE_CORE_URL_PROD_BRIVAVIA
            }
        }

        fun withNetworkField(packageName: String): Boolean {
            // True only for the first package name listed in getBaseCoreUrl; every other name,
            // including unknown ones, gives false.
            return when (packageName) {
                "ru.brivavia" -> true
                else -> false
            }
        }

    }

}
