package ru.brivavia.logs

import io.reactivex.Completable
import java.util.Date

interface LogsDataSource {
    /**
     * Sends one log message to the log server at url.
     */
    fun sendLog(priority: Int, tag: String?, message: String, date: Date, url: String): Completable
}
