/*
 * Supplies the build date as a constant wrapped in a Single. No lookup or I/O happens on
 * subscription.
 */
package ru.brivavia.data.about

import io.reactivex.Single
import ru.brivavia.about.BuildInfoDataSource

class BuildInfoRepository : BuildInfoDataSource {
    override fun getBuildDate(): Single<Long> {
        return Single.fromCallable {
            // Build timestamp in epoch milliseconds
            1620848834446
        }
    }
}
