/*
 * Passes only typing models whose chatId equals the public chatId property.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Predicate

import ru.brivavia.messenger.GetTypingModel

internal class TypingEventChatPredicate(val chatId: Long) : Predicate<GetTypingModel> {
    override fun test(it: GetTypingModel): Boolean =
        it.chatId == this@TypingEventChatPredicate.chatId
}
