package ru.brivavia.chat.chats.single.future.message

/**
 * A forward of message [messageId] into chat [chatId] waiting to be sent; [payload] marks it until
 * the server's copy arrives.
 */
data class ForwardFutureMessage(
    val messageId: Long,
    val chatId: Long,
    val payload: String?
)
