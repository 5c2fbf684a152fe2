package ru.brivavia.about

import io.reactivex.Single

interface BuildInfoDataSource {
    /**
     * The build time in epoch milliseconds.
     */
    fun getBuildDate(): Single<Long>
}
