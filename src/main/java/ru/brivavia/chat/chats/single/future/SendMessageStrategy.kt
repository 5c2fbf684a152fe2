package ru.brivavia.chat.chats.single.future

import io.reactivex.Single

import ru.brivavia.messenger.message.MessageModel

/**
 * Sends one kind of future message and emits the message the server stored.
 */
interface SendMessageStrategy<T> {
    fun execute(futureMessage: T): Single<MessageModel>
}
