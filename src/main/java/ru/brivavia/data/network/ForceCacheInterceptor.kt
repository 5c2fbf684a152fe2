package ru.brivavia.data.network

import android.content.Context
import android.net.ConnectivityManager

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Without a network connection, answers requests from the HTTP cache only, however old the cached
 * response is; a request with nothing cached then fails with 504 instead of waiting for a timeout.
 */
class ForceCacheInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        return if (isConnected()) {
            chain.proceed(request)
        } else {
            chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
        }
    }

    private fun isConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
