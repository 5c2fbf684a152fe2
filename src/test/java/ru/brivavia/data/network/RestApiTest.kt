package ru.brivavia.data.network

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import ru.brivavia.data.network.services.AuthService

class RestApiTest {

    private val server = MockWebServer().apply { start() }
    private val authService = Retrofit.Builder()
        .baseUrl(server.url("/net_home/"))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(AuthService::class.java)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun errorStatusBecomesServerError() {
        server.enqueue(MockResponse().setBody("""{"status":"error","error":"invalid_grant","error_subtype":null,
            "error_messages":{"invalid_grant":"Неверный логин или пароль"}}"""))

        val error = RestApi.prepareRequest(authService.getCompanies("+79990000000")).test().await().errors().single()

        error as ServerError
        assertEquals("invalid_grant", error.errorType)
        assertEquals("Неверный логин или пароль", error.message)
    }

    @Test
    fun okStatusPassesThrough() {
        server.enqueue(MockResponse().setBody("""{"status":"OK","companies":[{"title":"Бривавиа","url":"brivavia.example"}]}"""))

        val response = RestApi.prepareRequest(authService.getCompanies("+79990000000")).blockingGet()

        assertEquals("brivavia.example", response.companies.single().url)
    }
}
