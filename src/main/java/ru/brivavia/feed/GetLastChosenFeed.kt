package ru.brivavia.feed

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

/**
 * The parameter is the feed id to use while none has been chosen.
 */
class GetLastChosenFeed(private val lastChosenFeedSource: LastChosenFeedSource) : SingleUseCase<Int, Int>() {
    override fun execute(params: Int): Single<Int> = lastChosenFeedSource.getLastChosenFeed(params)
}
