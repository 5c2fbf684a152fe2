package ru.brivavia.data

import android.app.Application
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import retrofit2.HttpException
import ru.brivavia.AppTest
import ru.brivavia.MainApp
import ru.brivavia.auth.AuthState
import ru.brivavia.auth.CompanyNetwork
import ru.brivavia.auth.GetAvailableCompanies
import ru.brivavia.auth.LoginByEmail
import ru.brivavia.auth.LoginByPhone
import ru.brivavia.auth.LoginBySmsCode
import ru.brivavia.data.network.ServerError
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.CreatePublicationUseCase
import ru.brivavia.publications.GetAllPublications
import ru.brivavia.publications.GetPublication
import ru.brivavia.publications.SendPublicationComment
import ru.brivavia.splash.SplashActivity

/** The data and domain layer as Injection builds it (MainApp starts it) against the server stand-in. */
class DataLayerTest : AppTest() {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val settings get() = Injection.provideNetworkSettings(app)

    /** Waits for the layer's answer while the main looper runs, as the app's own callers do. */
    private fun <T> Single<T>.answer(): TestObserver<T> = test().also { o -> waitUntil("the layer's answer") { o.isTerminated } }
    private fun <T> Single<T>.value(): T = answer().assertNoErrors().values().single()
    private fun Completable.done() = toSingleDefault(Unit).value()

    private fun loginByEmail(login: String, password: String = "123456") = Injection.provideEmailLoginInteractor(app)
        .execute(LoginByEmail.Params("https://company.portal.example", login, password)).done()

    private fun sessionUser(): Long? = synchronized(server.db) { server.db.tokens[settings.authToken]?.userId }

    private fun post(id: Long) = Injection.provideGetPublication().execute(GetPublication.Params(id, null)).value()

    @Test
    fun phoneLoginChoosesTheCompanyAndTakesTheSmsCode() {
        val phone = "+79990000001"
        fun start(company: CompanyNetwork?) = Injection.providePhoneLoginInteractor(app)
            .execute(LoginByPhone.Params(phone, null, company, MainApp.version)).value()

        assertTrue(start(null) is AuthState.ChoseCompany)
        val companies = Injection.provideGetAvailableCompanies(app).execute(GetAvailableCompanies.Params(phone)).value()
        assertEquals(listOf("Бривавиа", "Северный филиал"), companies.map { it.title })
        val step = start(companies[0]) as AuthState.GetToken

        Injection.provideAuthCodeInteractor(app)
            .execute(LoginBySmsCode.Params(step.url, step.confirmationId, server.lastSmsCode(phone)!!)).done()

        assertEquals(1L, sessionUser())
        assertEquals("https://company.portal.example/net_home/", settings.baseUrl)
        assertEquals("https://chat.portal.example/", settings.apiUrl)
        assertEquals("Иван Иванов", Injection.provideAuthDataSource(app).myUser().value().fullName)
    }

    @Test
    fun emailLoginRefusesAWrongPasswordWithTheServersMessageAndLeavesNoAddress() {
        val error = Injection.provideEmailLoginInteractor(app)
            .execute(LoginByEmail.Params("https://company.portal.example", "petrova@brivavia.example", "654321"))
            .toSingleDefault(Unit).answer().errors().single() as ServerError
        assertEquals("invalid_grant", error.errorType)
        assertEquals("Неверный логин или пароль", error.message)
        assertNull(settings.baseUrl)

        loginByEmail("petrova@brivavia.example")

        assertEquals(2L, sessionUser())
        assertEquals("https://company.portal.example/net_home/", settings.baseUrl)
        assertEquals("Мария Петрова", Injection.provideAuthDataSource(app).myUser().value().fullName)
    }

    @Test
    fun feedPageAndAPostWithItsComments() {
        loginByEmail("ivanov@brivavia.example")

        val feed = Injection.provideGetAllPublications().execute(GetAllPublications.Params(null)).value().posts
        assertTrue(100L in feed.map { it.id })
        assertTrue(feed.none { it.id == 103L || it.id == 107L })

        val post = post(100)
        assertEquals("Мария Петрова", post.author.fullName)
        assertEquals(listOf("Иван Иванов" to "Отлично выглядит!", "Алексей Смирнов" to "А тёмная тема будет?"),
            post.comments.data.map { it.author.fullName to it.bodyHtml })
    }

    @Test
    fun aNewCommentIsReadBackWithItsAuthor() {
        loginByEmail("ivanov@brivavia.example")

        Injection.provideAddPublicationComment(app).execute(SendPublicationComment.Params(101, "Отличный результат!", null)).done()

        val comment = post(101).comments.data.last()
        assertEquals("Иван Иванов" to "Отличный результат!", comment.author.fullName to comment.bodyHtml)
    }

    @Test
    fun theNextFeedPageFollowsLoadMoreUrl() {
        loginByEmail("ivanov@brivavia.example")
        val created = (1..5).map {
            Injection.provideCreatePublicationUseCase().execute(CreatePublicationUseCase.Params(null, "Запись $it")).value()
        }

        val first = Injection.provideGetAllPublications().execute(GetAllPublications.Params(null)).value()
        val next = Injection.provideGetAllPublications().execute(GetAllPublications.Params(first.loadMoreUrl)).value()

        assertEquals(created.reversed(), first.posts.take(5).map { it.id })
        assertEquals(10, first.posts.size)
        assertEquals(listOf(105L), next.posts.map { it.id })
        assertNull(next.loadMoreUrl)
    }

    @Test
    fun aRefusedUserTokenEndsTheSession() {
        loginByEmail("petrova@brivavia.example")
        synchronized(server.db) { server.db.tokens.remove(settings.authToken) }

        val error = Injection.provideGetAllPublications().execute(GetAllPublications.Params(null)).answer().errors().single()

        assertEquals(401, (error as HttpException).code())
        assertNull(settings.authToken)
        assertNull(settings.baseUrl)
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
