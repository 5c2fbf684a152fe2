/*
 * Caches a chat list in a Paper book named "chats", under a single key with the same name. Reads
 * and writes are wrapped in Rx types, and the companion completeDestroy wipes the whole book.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.network.response.chat.ChatList
import timber.log.Timber

class ChatsBase {

    private val book: Book = Paper.book(KEY)

    fun getChatsResponse(): Single<ChatList> {

        Timber.i("Loading chats from cache")

        return Single.fromCallable {

            // A new ChatList is built on each read, and its status is set to "ok" whether or not
            // anything was stored.
            val response = ChatList()
            response.data = book.read(KEY)
            response.status = "ok"

            response
        }
    }

    fun saveChatsResponse(chats: ChatList): Completable {

        Timber.i("Saving chats response")

        return Completable.fromCallable {
            // When data is null nothing is written, so an earlier cached list survives.
            chats.data?.let {
                book.write(KEY, it)
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun areChatsAvailable(): Boolean {
        return book.allKeys.size > 0
    }

    companion object {
        private const val KEY = "chats"

        fun completeDestroy(): Completable {
            return Completable.fromCallable {
                Paper.book(KEY).destroy()
            }
        }
    }


}
