/*
 * Stores the id of the last chosen feed in the default shared preferences and reads it back, with
 * both calls deferred and run on the io scheduler. A read falls back to the caller's default id
 * when nothing has been saved.
 */
package ru.brivavia.data.feed

import android.content.Context
import android.preference.PreferenceManager
import io.reactivex.Completable
import io.reactivex.Single
import ru.brivavia.data.RxSchedulers
import ru.brivavia.feed.LastChosenFeedSource

class LastChosenFeedRepository(
    context: Context,
    private val rxSchedulers: RxSchedulers
) : LastChosenFeedSource {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    override fun saveLastChosenFeed(id: Int): Completable {
        return Completable.fromCallable {
            // apply() writes to disk in the background, so the Completable can finish before the
            // value is on disk.
            prefs.edit().putInt(LAST_CHOSEN_FEED, id).apply()
        }.subscribeOn(rxSchedulers.io)
    }

    override fun getLastChosenFeed(defaultFeedId: Int): Single<Int> {
        return Single.fromCallable { prefs.getInt(LAST_CHOSEN_FEED, defaultFeedId) }
            .subscribeOn(rxSchedulers.io)
    }

    private companion object {
        /**
         * Saving and reading share this key, so changing it loses choices that were already saved.
         */
        const val LAST_CHOSEN_FEED = "feed.last_chosen"
    }
}
