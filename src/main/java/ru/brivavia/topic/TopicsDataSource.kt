package ru.brivavia.topic

import io.reactivex.Single

interface TopicsDataSource {
    /**
     * Topics whose label contains text.
     */
    fun search(text: String): Single<List<Topic>>
}
