package ru.brivavia.debug

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.brivavia.MainApp
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.main.SignedInTest
import ru.team.R

/** Five taps on the logo of the about screen open the app's log files, which it shares; log lines go to the log host. */
class DebugLogsTest : SignedInTest() {

    @Test
    fun debugScreenListsAndSharesLogFilesAndLogsReachTheLogHost() {
        val about = openFromMore("О приложении")
        repeat(5) {
            about.findViewById<View>(R.id.imageView2).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DEFAULT_DELAY_MS))
        }
        val debug = next(about) as DebugActivity
        val list = debug.findViewById<RecyclerView>(R.id.rvFiles)
        val file = MainApp.logsDir.listFiles()!!.first()
        waitUntil("the log files") { texts(debug).containsAll(listOf("Последние 10 логов", file.name)) }

        clickRow(list, file.name)
        val share = started(debug)
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("text/html", share.type)
        assertEquals(Uri.parse("content://ru.brivavia.provider/files/xlog/${file.name}"), share.data)

        // The app's log lines are sent to the log host as they are written
        waitUntil("log lines at the log host") { synchronized(server.db) { server.db.logs.isNotEmpty() } }
        println("Picture: ${snapshot(debug, "debug")}")
    }
}
