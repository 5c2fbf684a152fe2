/*
 * Posts a small video file to the sales group and opens it from the group's documents. The test
 * then checks that the player activity gets exactly one media item, whose URI is the server's
 * temporary download link for that stored file.
 */
package ru.brivavia.publications.video

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import ru.brivavia.AppTest
import ru.brivavia.group.SALES
import ru.brivavia.group.appContext
import ru.brivavia.group.logIn
import ru.brivavia.group.openGroupDocs
import ru.brivavia.group.postFiles
import ru.brivavia.group.shownTexts
import ru.brivavia.group.tapRow

/** FV3 a video from the group's documents plays from the temporary link the server hands out. */
class VideoPlayerTest : AppTest() {

    @Before
    fun start() = logIn()

    @Test
    fun videoPlaysFromATemporaryLink() {
        // The file holds 2048 bytes, a 256-byte pattern (it.toByte() wraps past 127) repeated
        // eight times.
        postFiles(SALES, listOf(File(appContext.cacheDir, "Ролик.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }))
        val (screen, docs) = openGroupDocs()
        waitUntil("the video in the documents") { "Ролик.mp4" in docs.shownTexts() }
        docs.tapRow("Ролик.mp4")
        val player = next(screen) as VideoPlayerActivity
        // The id is read under the db lock, and single() fails the test unless exactly one stored
        // file has this name; the id becomes part of the expected link.
        val id = synchronized(server.db) { server.db.files.values.single { it.name == "Ролик.mp4" }.id }
        lateinit var uri: String
        // The player may get its item only after the activity starts, so the test polls and copies
        // the URI out once it appears.
        waitUntil("the player is given the link") { player.player.currentMediaItem?.playbackProperties?.uri?.toString()?.also { uri = it } != null }
        assertTrue(uri, uri.matches(Regex("""https://company\.portal\.example/net_home/api/v2/files/get/$id\?temp=\w+""")))
        assertEquals(1, player.player.mediaItemCount)
    }
}
