/*
 * Stores the chosen feed id so it can be read back later.
 */
package ru.brivavia.feed

import io.reactivex.Completable
import ru.brivavia.base.CompletableUseCase

class SaveLastChosenFeed(private val lastChosenFeedSource: LastChosenFeedSource) : CompletableUseCase<Int>() {
    override fun execute(params: Int): Completable = lastChosenFeedSource.saveLastChosenFeed(params)
}
