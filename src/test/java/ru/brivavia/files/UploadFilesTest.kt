/*
 * Picks a file through the system-picker use case, answers its chooser with a file URI, then
 * uploads the picked path and checks the bytes the server stored. The pick use case returns a
 * stream at once, and its value arrives only after the result is delivered to the picker activity.
 * The paths taken from that value feed the upload use case, whose single result names the stored
 * file.
 */
package ru.brivavia.files

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brivavia.AppTest
import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.group.appContext
import ru.brivavia.group.await
import ru.brivavia.group.logIn
import ru.brivavia.internal.di.Injection
import ru.brivavia.publications.groups.GroupListActivity

/** FV4 upload: a file picked through the system's file picker (as the post composer does it) is uploaded to the server. */
class UploadFilesTest : AppTest() {

    @Before
    fun start() = logIn()

    @Test
    fun pickedFileIsUploaded() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val host = Robolectric.buildActivity(GroupListActivity::class.java, GroupListActivity.forOpenGroup(appContext)).setup().get()
        // execute only starts the pick; the file arrives later on the returned stream.
        val picked = Injection.providePickFileFromSystem(host).execute(null)
        val media = next(host)
        val chooser = shadowOf(media).nextStartedActivityForResult
        // The chooser wraps a request that accepts any type.
        assertEquals("*/*", chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        // The file has known content, so the upload can be compared byte by byte.
        val source = File(appContext.filesDir, "Отчёт.txt").apply { writeText("Итоги квартала") }
        shadowOf(media).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(source)))
        var files: List<File>? = null
        // The subscription is made after the result was delivered, and the wait below still
        // expects it to receive the file.
        val subscription = picked.subscribe { it -> files = it }
        waitUntil("the picked file") { files != null }
        subscription.dispose()

        // single() requires exactly one uploaded file in the answer.
        val info = await(Injection.provideUploadFiles(appContext).execute(UploadFiles.Params(toMessageFiles(files!!.map { it.absolutePath })))).single()
        assertEquals("Отчёт.txt", info.title)
        // The server's copy is read under its lock and must equal the UTF-8 bytes written above.
        synchronized(server.db) { assertArrayEquals("Итоги квартала".toByteArray(), server.db.files[info.id]!!.bytes) }
    }
}
