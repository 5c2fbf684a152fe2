package ru.brivavia.publications

import io.reactivex.Completable
import io.reactivex.Single
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class PublicationsUseCasesTest {

    private val calls = mutableListOf<String>()

    /** Records every gateway call as name(args). */
    private val gateway = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PublicationsNetworkGateway::class.java)) { _, method, args ->
        calls += method.name + (args?.joinToString(prefix = "(", postfix = ")") ?: "()")
        if (method.returnType == Completable::class.java) Completable.complete() else Single.just(PostsData(emptyList(), null))
    } as PublicationsNetworkGateway

    @Test
    fun likeTapRemovesAnExistingLikeAndAddsAMissingOne() {
        ChangePostLike(gateway).execute(ChangePostLike.Params(true, testPost(5))).blockingAwait()
        ChangePostLike(gateway).execute(ChangePostLike.Params(false, testPost(5))).blockingAwait()

        assertEquals(listOf("removePostLike(5)", "addPostLike(5)"), calls)
    }
}
