/*
 * Passes only read events whose chainId equals the chat id given at construction.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Predicate

import ru.brivavia.network.requests.MessageReadEvent

internal class DeliveringMessageChatPredicate(private val chatId: Long) : Predicate<MessageReadEvent> {
    override fun test(event: MessageReadEvent): Boolean =
        event.chainId == chatId

}
