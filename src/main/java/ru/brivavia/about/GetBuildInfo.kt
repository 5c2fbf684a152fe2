/*
 * Wraps the data source's build date in a BuildInfo, deferring the blocking read until the
 * returned Single is subscribed.
 */
package ru.brivavia.about

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetBuildInfo(private val buildInfoDataSource: BuildInfoDataSource) : SingleUseCase<BuildInfo, Void?>() {
    override fun execute(params: Void?): Single<BuildInfo> {
        return Single.fromCallable {
            val buildDate = buildInfoDataSource.getBuildDate().blockingGet()
            BuildInfo(buildDate)
        }
    }
}
