package ru.brivavia.chat.chats.single.future.message

import android.text.TextUtils

import kotlin.math.abs

import ru.brivavia.chat.chats.single.future.toMessageFiles
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum

/**
 * A text message with local files waiting to be sent to chat [chatId], as a reply when
 * [quoteMessageId] is set; [payload] marks it until the server's copy arrives.
 */
data class TextFutureMessage(
    val chatId: Long,
    val text: String?,
    val filePaths: MutableList<String> = ArrayList(),
    val payload: String,
    val quoteMessageId: Long? = null,
    val createdAt: Long = System.currentTimeMillis()
) {

    /**
     * The message as the chat shows it until it is sent: no status yet, a negative id made from
     * the payload, and the local files as attachments.
     */
    fun toMessageModel(authorId: Long, quotedMessage: MessageModel? = null) = MessageModel().also {
        it.id = -abs(payload.hashCode().toLong()) - 1
        it.authorId = authorId
        it.chatId = chatId
        it.payload = payload
        it.createdAtMillis = createdAt
        it.message = TextUtils.htmlEncode(text.orEmpty())
        it.text = text.orEmpty()
        it.messageType = if (quoteMessageId != null) MessageTypeEnum.QUOTE else MessageTypeEnum.MESSAGE
        it.originalMessage = quotedMessage
        it.files = filePaths.toMessageFiles()
    }
}
