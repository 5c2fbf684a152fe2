/*
 * Caches notifications in the Paper book "NOTIFICATIONS", one entry per notification keyed by its
 * id, so saving an id again overwrites the entry. getResponse orders the keys by numeric id and
 * returns at most the last READING_LIMIT notifications reversed, with the largest id first. Both
 * save methods go through saveSingleNotification. isContentAvailable and completeDestroy fulfil
 * DatabasesDataSource.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.notifications.Notification
import timber.log.Timber

class NotificationsBase: DatabasesDataSource {

    private val book: Book = Paper.book(KEY)

    fun getResponse(): Single<List<Notification>> {
        // Ids that don't parse as numbers sort as null, ahead of every numeric id, so they are the
        // first to be dropped by the limit.
        return Single.fromCallable {
            // Keys are ordered by their prefix; only the last READING_LIMIT entries are read, newest first
            book.allKeys.toList()
                .sortedBy {
                    // Keys are ids compared as numbers, so "9" sorts before "10".
                    it.split("_")[0].toLongOrNull()
                }.run {
                    // Example: 12 keys give index 2, so keys 2 to 11 are read and then reversed,
                    // putting the largest id first.
                    val index = if (this.size > READING_LIMIT) this.size - READING_LIMIT else 0
                    mutableListOf<Notification>().apply {

                        (index until this@run.size).mapTo(this) {

                            book.read<Notification>(this@run[it])
                        }
                    }.reversed().toList()
                }
        }
    }

    fun saveResponse(notifications: List<Notification>): Completable {

        Timber.i("Saving notifications response")

        return Completable.fromCallable {
            (0 until notifications.size).forEach {
                saveSingleNotification(notifications[it])
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun saveSingleNotification(notification: Notification) {
        val key = "${notification.id}"

        book.write(key, notification)
    }

    fun saveNotification(notification: Notification): Completable {

        Timber.i("Saved single notification")

        return Completable.fromCallable {
            // The write runs on an io thread once the Completable is subscribed.
            saveSingleNotification(notification)
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    override fun isContentAvailable(): Boolean {
        return book.allKeys.size > 0
    }

    override fun completeDestroy(): Completable {
        return Completable.fromCallable {
            Paper.book(KEY).destroy()
        }
    }

    companion object {
        const val READING_LIMIT = 10

        const val KEY = "NOTIFICATIONS"
    }
}
