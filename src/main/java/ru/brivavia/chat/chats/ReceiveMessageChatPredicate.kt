/*
 * Passes only messages whose chatId equals the chat id given at construction.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Predicate

import ru.brivavia.messenger.message.MessageModel

internal class ReceiveMessageChatPredicate(private val chatId: Long): Predicate<MessageModel> {
    override fun test(newMessage: MessageModel): Boolean =
        newMessage.chatId == chatId
}
