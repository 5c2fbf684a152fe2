/*
 * Logs each HTTP exchange's outcome through Timber without altering it: failures are logged and
 * rethrown, and for successful responses the TLS handshake and every peer certificate are logged
 * before the response is returned unchanged.
 */
package ru.brivavia.data.network

import okhttp3.Interceptor
import okhttp3.Response

import timber.log.Timber

class SslCertificateInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response: Response
        try {
            response = chain.proceed(request)

        } catch (e: Exception) {
            Timber.d("<-- HTTP FAILED: $e")
            throw e
        }

        // Null for responses not sent over TLS, so those return early.
        val handshake = response.handshake

        if (handshake == null) {
            Timber.d("no handshake")
            return response
        }

        Timber.d("handshake success")

        val certificates = handshake.peerCertificates

        if (certificates == null) {
            Timber.d("no peer certificates")
            return response
        }

        for (certificate in certificates){
            Timber.d(certificate.toString())
        }

        return response
    }
}
