/*
 * Timber tree that writes every message to the normal debug log and also sends each non-debug
 * message to a remote log endpoint through LogsDataSource, dropping any that come within 100 ms of
 * the last one sent.
 */
package ru.brivavia.utils

import android.util.Log
import java.util.Date
import ru.brivavia.logs.LogsDataSource
import timber.log.Timber

class ServerLoggingTree(private val logsDataSource: LogsDataSource) : Timber.DebugTree() {

    var lastRequestTime: Long = System.currentTimeMillis()

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Debug messages are not sent; others are throttled to one request per 100 ms
        if (priority != Log.DEBUG) {
            val currentTime = System.currentTimeMillis()
            // Elapsed time must exceed 100 ms; lastRequestTime starts at construction time, so
            // messages in the first 100 ms are dropped as well.
            if (0 < (currentTime - lastRequestTime) && (currentTime - lastRequestTime) > 100) {
                lastRequestTime = currentTime
                logsDataSource.sendLog(priority, tag, message, Date(), LOG_URL).subscribe({}, {})
            }
        }
        super.log(priority, tag, message, t)
    }

    companion object {
        val LOG_HOST: String = System.getProperty("log.host", "localhost")
        val LOG_PORT: Int = System.getProperty("log.port", "8443").toInt()
        const val LOG_PATH = "api/v1/logs.send"
        val LOG_URL = "https://$LOG_HOST:$LOG_PORT/$LOG_PATH"
    }
}
