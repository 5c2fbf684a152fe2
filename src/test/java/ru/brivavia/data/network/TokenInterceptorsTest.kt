/*
 * Runs RequestTokenInterceptor and ObsoleteTokenInterceptor inside a real OkHttp client against a
 * MockWebServer over TLS. NetworkSettings from Injection is the state both the test and the
 * interceptors act on. Each call marks its request with NEED_TOKEN_HEADER, and the recorded
 * request shows which Authorization header was sent. The tests cover which token wins and where it
 * may go, and check that a refused limited token changes nothing.
 */
package ru.brivavia.data.network

import android.app.Application
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.brivavia.internal.di.Injection

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenInterceptorsTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var settings: NetworkSettings
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        // The token only goes to the stored (https) addresses, so the server speaks TLS.
        server.start()
        // The certificate names the server's host, so hostname verification passes for the
        // self-signed setup.
        val cert = HeldCertificate.Builder().addSubjectAlternativeName(server.hostName).build()
        // The false argument means the server does not act as a tunnelling proxy.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
        // The client trusts only this one certificate, so every call must reach the mock server
        // over TLS.
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        // The interceptor ends the session through the settings Injection shares.
        settings = Injection.provideNetworkSettings(app).apply { baseUrl = null; apiUrl = null; authToken = null; limitedToken = null }
        // Application interceptors run in the order added: RequestTokenInterceptor rewrites the
        // request first, and ObsoleteTokenInterceptor sees that request and its response inside
        // it.
        client = OkHttpClient.Builder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager)
            .addInterceptor(RequestTokenInterceptor(settings))
            .addInterceptor(ObsoleteTokenInterceptor(app))
            .build()
    }

    @After
    fun tearDown() = server.shutdown()

    private fun call(code: Int = 200): RecordedRequest {
        server.enqueue(MockResponse().setResponseCode(code).setBody("{\"status\":\"ok\"}"))
        val request = Request.Builder().url(server.url("/net_home/api/v3/x"))
            .header(RequestTokenInterceptor.NEED_TOKEN_HEADER, RequestTokenInterceptor.VALUE).build()
        // Exactly one response is queued per call. execute() is synchronous, and close() releases
        // the connection before takeRequest reads what the server received.
        client.newCall(request).execute().close()
        return server.takeRequest()
    }

    @Test
    fun userTokenWinsOverLimitedTokenAndOnlyGoesToTheStoredHost() {
        settings.limitedToken = "limited"
        // With no user token and no base URL stored, the limited token is sent with the "OAuth "
        // prefix.
        assertEquals("OAuth limited", call().getHeader("Authorization"))

        settings.authToken = "user"
        // The stored base URL now points at the mock server itself, so the request host matches
        // it.
        settings.baseUrl = server.url("/net_home/").toString()
        val sent = call()
        assertEquals("OAuth user", sent.getHeader("Authorization"))
        // The marker header is removed before the request leaves the client.
        assertNull(sent.getHeader(RequestTokenInterceptor.NEED_TOKEN_HEADER))
        // Sending the user token also clears the limited token from settings.
        assertNull(settings.limitedToken)

        settings.baseUrl = "https://other.example/net_home/"
        // The host no longer matches the stored base URL, so no token is attached.
        assertNull(call().getHeader("Authorization"))
    }

    @Test
    fun refusedLimitedTokenKeepsTheSettings() {
        settings.limitedToken = "limited"

        call(code = 401)

        assertEquals("limited", settings.limitedToken)
        // Unlike a refused user token, the 401 here starts no activity and leaves the token
        // stored.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
