/*
 * Checks that PublicationsBase persists posts through Paper. Twelve posts are saved through one
 * instance and read back through a fresh instance with the same key and id, so the result cannot
 * come from memory. Only the ten newest return, newest first, and completeDestroy leaves no
 * content.
 */
package ru.brivavia.data.databases

import android.app.Application
import io.paperdb.Paper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.brivavia.publications.PostsData
import ru.brivavia.publications.testPost

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PublicationsBaseTest {

    @Before
    fun setUp() {
        // Paper must be initialised with a context before any book is read or written; doing it in
        // @Before covers every test.
        Paper.init(RuntimeEnvironment.getApplication())
    }

    @Test
    fun keepsTheNewestPostsNewestFirstUntilDestroyed() {
        val base = PublicationsBase(PublicationsBase.KEY_MAIN_PUBLICATIONS, "1")
        // 0L..11L gives twelve posts, ids 0 to 11; blockingAwait holds the test until the write
        // completes.
        base.savePublicationsResponse(PostsData((0L..11L).map { testPost(it, it.toInt()) }, null)).blockingAwait()

        val posts = PublicationsBase(PublicationsBase.KEY_MAIN_PUBLICATIONS, "1").getPublicationsResponse().blockingGet().posts
        // 11 downTo 2 is ten ids, so the two oldest (0 and 1) are dropped and the order is
        // descending.
        assertEquals((11L downTo 2L).toList(), posts.map { it.id })
        assertEquals(testPost(11, 11), posts[0])

        base.completeDestroy().blockingAwait()
        assertFalse(base.isContentAvailable())
    }
}
