/*
 * Caches the messages of one chat in a Paper book named after the chat id, one entry per message
 * keyed by creation time and author id. Each instance also records its chat id in the shared
 * "dialogs" book. The companion completeDestroy walks that book to destroy every chat book it
 * lists. getMessagesResponse returns at most the last READING_LIMIT messages in ascending key
 * order, wrapped in a MessageList.
 */
package ru.brivavia.data.databases

import io.paperdb.Book
import io.paperdb.Paper
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.response.chat.MessageList
import timber.log.Timber

class MessagesBase(val chatId: String) {

    private val book: Book = Paper.book(chatId)

    private val dialogsBook: Book = Paper.book(KEY)

    init {
        // Remember the chat so that completeDestroy can find its book
        dialogsBook.write(chatId, chatId)
    }

    fun getMessagesResponse(): Single<MessageList> {
        return Single.fromCallable {
            val response = MessageList()

            // The createdAt prefix is compared as text, not parsed as a number, so the order
            // follows the characters of the key.
            val keys = book.allKeys.toList().sortedBy {
                it.split("_")[0]
            }

            // Only the last READING_LIMIT messages are read
            val index = if (keys.size > READING_LIMIT) keys.size - READING_LIMIT else 0
            val list = mutableListOf<MessageModel>()

            (index until keys.size).mapTo(list) {
                book.read<MessageModel>(keys[it])
            }

            response.data = list.toList()
            response.status = "ok"

            response
        }
    }

    fun saveMessagesResponse(messages: MessageList): Completable {

        Timber.i("Saving message response")

        return Completable.fromCallable {
            messages.data?.forEach {
                saveSingleMessage(it)
            }
        }.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
    }

    fun saveSingleMessage(model: MessageModel) {
        // Two messages with the same createdAt and authorId share a key, so the later write
        // replaces the earlier one; removeSingleMessage builds the same key to delete it.
        val key = "${model.createdAt}_${model.authorId}"

        book.write(key, model)
    }

    fun removeSingleMessage(model: MessageModel) {
        val key = "${model.createdAt}_${model.authorId}"

        book.delete(key)
    }

    fun saveMessage(model: MessageModel): Completable {

        Timber.i("Saved single message")

        return Completable.fromCallable {
            saveSingleMessage(model)
        }.observeOn(Schedulers.io()).subscribeOn(Schedulers.io())
    }

    fun isMessagesResponseAvailable(): Boolean {
        return book.allKeys.size > 0
    }

    companion object {
        const val READING_LIMIT = 10

        const val KEY = "dialogs"

        fun completeDestroy(): Completable {
            return Completable.fromCallable {
                val book = Paper.book(KEY)

                // Only the listed chat books are destroyed; the dialogs book itself keeps its
                // recorded chat ids.
                val keys = book.allKeys

                keys.forEach {

                    Paper.book(it).destroy()
                }
            }
        }
    }
}
