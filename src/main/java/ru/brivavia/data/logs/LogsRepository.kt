/*
 * Sends one log record to the server through the REST log service, passing the url along as the
 * call's first argument.
 */
package ru.brivavia.data.logs

import io.reactivex.Completable
import java.util.Date
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.LogsService
import ru.brivavia.logs.LogsDataSource

class LogsRepository(val rxSchedulers: RxSchedulers) : LogsDataSource {

    private val logsService = RestApi.createService(LogsService::class.java)

    override fun sendLog(priority: Int, tag: String?, message: String, date: Date, url: String): Completable {
        // toCompletable drops the response body, so callers see only success or failure.
        return logsService.sendLog(url, priority, tag, message, date)
                .subscribeOn(rxSchedulers.io)
                .toCompletable()
    }
}
