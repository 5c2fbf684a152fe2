/*
 * Passes only deletion bodies whose chatId equals the chat id given at construction.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Predicate

import ru.brivavia.network.requests.chat.DeleteMessagesBody

internal class DeleteMessagesChatPredicate(private val chatId: Long): Predicate<DeleteMessagesBody> {

    override fun test(newMessage: DeleteMessagesBody): Boolean =
        newMessage.chatId == chatId
}
