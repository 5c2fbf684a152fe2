/*
 * Stores groups in a Paper book whose name is passed in, one entry per group keyed by its id.
 * getResponse sorts those keys by numeric value and returns at most the last READING_LIMIT groups
 * in reverse order. Both save methods go through saveSingleGroup, so saving an id that is already
 * stored replaces the old entry. completeDestroy clears both the GROUPS_MY and GROUPS_ALL books,
 * whichever key this instance was built with.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.databases.DatabasesDataSource
import ru.brivavia.group.Group
import timber.log.Timber

class GroupsBase(key: String): DatabasesDataSource {

    private val book: Book = Paper.book(key)

    fun getResponse(): Single<List<Group>> {
        // A key that doesn't parse as a number sorts as null, which sortedBy places before every
        // numeric key, so such keys are the first to fall outside the limit.
        return Single.fromCallable {
            // Keys are ordered by their prefix; only the last READING_LIMIT entries are read, newest first
            book.allKeys.toList()
                .sortedBy {
                    // Keys are ids compared as numbers, so "9" sorts before "10" and the last ten
                    // are the newest.
                    it.split("_")[0].toLongOrNull()
                }.run {
                    // Example: with 14 keys, index is 4 and keys 4 to 13 are read; with 6 keys,
                    // index is 0 and all of them are read.
                    val index = if (this.size > READING_LIMIT) this.size - READING_LIMIT else 0
                    mutableListOf<Group>().apply {

                        (index until this@run.size).mapTo(this) {

                            book.read<Group>(this@run[it])
                        }
                    }.reversed().toList()
                }
        }
    }

    fun saveResponse(groups: List<Group>): Completable {

        Timber.i("Saving groups response")

        return Completable.fromCallable {
            (0 until groups.size).forEach {
                saveSingleGroup(groups[it])
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun saveSingleGroup(group: Group) {
        val key = "${group.id}"

        book.write(key, group)
    }

    fun saveGroup(group: Group): Completable {

        Timber.i("Saved single notification")

        return Completable.fromCallable {
            saveSingleGroup(group)
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    override fun isContentAvailable(): Boolean {
        return book.allKeys.size > 0
    }

    override fun completeDestroy(): Completable {
        return Completable.fromCallable {
            Paper.book(KEY_MY).destroy()
            Paper.book(KEY_ALL).destroy()
        }
    }

    companion object {
        const val READING_LIMIT = 10

        const val KEY_MY = "GROUPS_MY"
        const val KEY_ALL = "GROUPS_ALL"
    }
}
