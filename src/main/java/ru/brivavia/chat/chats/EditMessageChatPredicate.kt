/*
 * Passes an edit body only when its nested message's chatId equals the constructor's chat id.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Predicate

import ru.brivavia.network.requests.chat.EditMessageLocalBody

internal class EditMessageChatPredicate(private val chatId: Long): Predicate<EditMessageLocalBody> {
    override fun test(newMessage: EditMessageLocalBody): Boolean =
        newMessage.message.chatId == chatId
}
