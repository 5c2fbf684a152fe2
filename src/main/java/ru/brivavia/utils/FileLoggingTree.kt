/*
 * A Timber tree that handles INFO and ERROR messages only. It passes each message not among the
 * ten most recent to DeviceLogsManager, which writes it to the log file. Since log is overridden
 * without calling super, nothing reaches logcat.
 */
package ru.brivavia.utils

import android.util.Log
import ru.brivavia.logs.LogsDataSource
import timber.log.Timber

class FileLoggingTree(private val logsDataSource: LogsDataSource) : Timber.DebugTree() {

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {

        if (priority == Log.INFO || priority == Log.ERROR) {
            if (!DeviceLogsManager.isMessageInList(message))
                DeviceLogsManager.addToList(message)
        }
    }
}
