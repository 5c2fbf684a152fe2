/*
 * Adds an OAuth Authorization header to outgoing OkHttp requests whose URL matches a configured
 * address, and strips it from all others. On each request it chooses between the full and the
 * limited token from NetworkSettings, clearing the stored limited token once a full one exists.
 * The marker header is always removed before the request is sent.
 */
package ru.brivavia.data.network

import android.text.TextUtils

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class RequestTokenInterceptor(private val settings: NetworkSettings) : Interceptor {

    companion object {
        const val NEED_TOKEN_HEADER = "CUSTOM_TOKEN_KEY"
        const val VALUE = "DUMB_VALUE"
        /**
         * The marker header name and value joined in "name:value" form.
         */
        const val NEED_TOKEN_FLAG = NEED_TOKEN_HEADER + ":" + VALUE
        const val AUTH_HEADER = "Authorization"
    }

    /**
     * Read only by the debug log in checkWhichToUse.
     */
    private var previouslyUsedAuthToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val needTokenHeader = request.header(NEED_TOKEN_HEADER)
        previouslyUsedAuthToken = initPreviouslyUsedAuthToken()


        val token = checkWhichToUse(settings.authToken, settings.limitedToken)

        val newRequest = request.newBuilder()
        if (checkNetAddress(request.url.toString())) {
            newRequest.removeHeader(NEED_TOKEN_HEADER)
            // The token goes out as "OAuth <token>". addHeader appends, so an Authorization header
            // already on the request is kept alongside it. With no token at all the request is
            // sent without one.
            if (token != null) newRequest.addHeader(AUTH_HEADER, "OAuth $token")
        } else {
            // Requests to other hosts lose both the marker and any Authorization header the caller
            // set.
            newRequest.removeHeader(NEED_TOKEN_HEADER).removeHeader(AUTH_HEADER)
        }

        return chain.proceed(newRequest.build())
    }

    // The token is sent only to the configured hosts; with none configured every request gets it
    private fun checkNetAddress(requestUrl: String): Boolean {
        // Matching is a substring test on the full URL string. Each settings read goes back to
        // preferences, so an address changed between requests takes effect on the next one.
        return if (settings.apiUrl != null && settings.baseUrl != null) {
            requestUrl.contains(settings.apiUrl!!) || requestUrl.contains(settings.baseUrl!!)
        } else if (settings.baseUrl != null) {
            requestUrl.contains(settings.baseUrl!!)
        } else if (settings.apiUrl != null) {
            requestUrl.contains(settings.apiUrl!!)
        } else {
            true
        }
    }

    // The full token wins; once it exists the limited one is dropped
    private fun checkWhichToUse(authToken: String?, limitedToken: String?): String? {

        Timber.d("Auth token: ${authToken.emptyChecked()}")
        Timber.d("Previous auth token: ${previouslyUsedAuthToken.emptyChecked()}")
        // Example: limited "L" with auth null returns "L". Limited "L" with auth "A" clears the
        // stored limited token and returns "A". A null limited token returns auth, which may
        // itself be null.
        return if (limitedToken != null) {
            Timber.d("Limited token: ${limitedToken.emptyChecked()}")
            if (authToken == null) {
                limitedToken
            } else {
                settings.limitedToken = null
                authToken
            }
        } else {
            authToken
        }

    }

    /**
     * Logs only whether a token is null, empty or present, never its value.
     */
    private fun String?.emptyChecked(): String? {
        return if (this != null) {
            if (TextUtils.isEmpty(this)) {
                "empty token"
            } else {
                "present token"
            }
        } else {
            "null token"
        }
    }

    /**
     * The first call with a stored auth token yields that token. Once the field is non-null, or
     * when there is no auth token, the result is a single space.
     */
    private fun initPreviouslyUsedAuthToken(): String? =
            if (previouslyUsedAuthToken == null && settings.authToken != null) settings.authToken
            else " "

}
