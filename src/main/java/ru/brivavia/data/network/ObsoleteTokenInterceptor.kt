package ru.brivavia.data.network

import android.content.Context
import android.content.Intent

import okhttp3.Interceptor
import okhttp3.Response

import ru.brivavia.internal.di.Injection
import ru.brivavia.splash.SplashActivity

import timber.log.Timber

/**
 * Ends the session when the server refuses the user's token as obsolete (HTTP 401): the saved user
 * and the stored tokens and addresses are dropped, and the app starts again at the splash screen,
 * which leads to the login. Refusals of a token other than the current one change nothing.
 */
class ObsoleteTokenInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (response.code == HTTP_UNAUTHORIZED) {
            endSession(request.header(RequestTokenInterceptor.AUTH_HEADER))
        }
        return response
    }

    @Synchronized
    private fun endSession(sentAuthorization: String?) {
        val settings = Injection.provideNetworkSettings(context)
        val token = settings.authToken ?: return
        if (sentAuthorization != "OAuth $token") return

        Timber.i("Auth token is obsolete, logging out")
        Injection.provideAuthDataSource(context).saveUser(null)
        settings.authToken = null
        settings.limitedToken = null
        settings.baseUrl = null
        settings.apiUrl = null
        context.startActivity(SplashActivity.createIntent(context)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
    }

    private companion object {
        const val HTTP_UNAUTHORIZED = 401
    }
}
