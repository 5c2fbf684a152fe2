/*
 * Caches a list of users in a Paper book under one fixed key. It reads the list back as a
 * ListUsersResponse marked "ok" and writes it from a response's users on the IO scheduler.
 * arePeopleAvailable reports whether anything is cached, and completeDestroy drops the whole book
 * without needing an instance.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.network.response.ListUsersResponse
import ru.brivavia.network.response.UserResponse
import timber.log.Timber

class PeopleBase {

    private val book: Book = Paper.book("people")

    companion object {
        private const val KEY = "people"

        fun completeDestroy(): Completable =
            Completable.fromCallable {
                Paper.book("people").destroy()
            }
    }

    fun getPeopleResponse(): Single<ListUsersResponse> {
        Timber.i("Loading chats from people")
        return Single.fromCallable {
            // Only the user list is stored, not the status, so the status is set on every read.
            val people: List<UserResponse.User> = book.read(KEY)
            val peopleResponse = ListUsersResponse(people)
            peopleResponse.status = "ok"
            peopleResponse
        }
    }

    fun savePeopleResponse(people: ListUsersResponse): Completable {
        Timber.i("Saving chats response")
        return Completable.fromCallable {
            val usersList: List<UserResponse.User> = people.users
            book.write(KEY, usersList)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
    }

    fun arePeopleAvailable(): Boolean =
        book.allKeys.size > 0
}
