/*
 * Declares the messenger's message operations as RxJava Singles. Each sending, forwarding or
 * replying call emits the resulting MessageModel, both chat-creating calls emit a ChatModel, and
 * getUnreadChats emits the ids of chats with unread messages.
 */
package ru.brivavia.messenger

import io.reactivex.Single
import ru.brivavia.messenger.message.MessageModel

/**
 * Sending chat messages and stickers, and opening chats. fileIds are ids of files uploaded before.
 */
interface MessageDataSource {

    fun sendMessage(chatId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel>

    /**
     * Forwards the existing message messageId into chain chainId.
     */
    fun forwardMessage(messageId: Long, chainId: Long, payload: String?): Single<MessageModel>

    fun replyMessage(quoteMessageId: Long, chainId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel>

    fun sendSticker(stickerId: Long, chatId: Long, payload: String?): Single<MessageModel>

    fun getStickerSets(): Single<List<StickerSet>>

    fun createChat(userId: Long, message: String, fileIds: List<String>): Single<ChatModel>

    /**
     * Starts a chat with userId whose first message is the sticker stickerId.
     */
    fun createChatWithStickerSend(userId: Long, stickerId: Long): Single<ChatModel>

    fun getUnreadChats(): Single<List<Long>>
}
