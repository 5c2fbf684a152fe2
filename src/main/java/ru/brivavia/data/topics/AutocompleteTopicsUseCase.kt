package ru.brivavia.data.topics

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.topic.Topic
import ru.brivavia.topic.TopicsDataSource

/**
 * Topics matching the typed text; an empty text matches every topic.
 */
class AutocompleteTopicsUseCase(private val topicsDataSource: TopicsDataSource) : SingleUseCase<List<Topic>, String?>() {
    override fun execute(params: String?): Single<List<Topic>> = topicsDataSource.search(params.orEmpty())
}
