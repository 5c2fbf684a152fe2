/*
 * Sorts messages newest first: a larger createdAt compares as smaller, so 200 precedes 100; null
 * messages throw.
 */
package ru.brivavia.chat.chats

import java.util.Comparator

import ru.brivavia.messenger.message.MessageModel

internal object CopyMessageComparator : Comparator<MessageModel> {
    override fun compare(o1: MessageModel?, o2: MessageModel?): Int {
        return if (o1!!.createdAt > o2!!.createdAt) -1 else
            if (o1.createdAt < o2.createdAt) 1 else 0
    }
}
