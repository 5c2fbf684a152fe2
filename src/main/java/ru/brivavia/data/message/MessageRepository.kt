/*
 * Sends messages and stickers, forwards and quotes messages, creates chats, and fetches sticker
 * sets and unread chats through the REST messages service. Each method builds a request body from
 * its arguments and passes the service call through RestApi.prepareRequest. It then maps the
 * response to the one field the caller needs, such as the message or the chat. The only state kept
 * is the service, created once per instance. Nothing is subscribed here, so when the request runs
 * is up to the caller.
 */
package ru.brivavia.data.message

import io.reactivex.Single
import java.util.UUID
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.MessagesService
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.StickerSet
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.network.requests.chat.CreateChatBody
import ru.brivavia.network.requests.chat.CreateChatWithStickerBody
import ru.brivavia.network.requests.chat.ForwardMessageBody
import ru.brivavia.network.requests.chat.QuoteMessageBody
import ru.brivavia.network.requests.chat.SendMessageBody
import ru.brivavia.network.requests.chat.SendStickerBody

class MessageRepository : MessageDataSource {

    private val messageService = RestApi.createService(MessagesService::class.java)

    override fun sendMessage(chatId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel> {
        return RestApi.prepareRequest(
                messageService.sendMessage(SendMessageBody(chatId, message, fileIds, payload!!))
        ).map { it.message }
    }

    /**
     * Forwarding carries only ids, the message and the target chainId, with no text or files.
     */
    override fun forwardMessage(messageId: Long, chainId: Long, payload: String?): Single<MessageModel> {
        return RestApi.prepareRequest(
                messageService.forwardMessage(ForwardMessageBody(messageId, chainId, payload!!))
        ).map { it.message }
    }

    override fun replyMessage(quoteMessageId: Long, chainId: Long, message: String, fileIds: List<String>, payload: String?): Single<MessageModel> {
        // Unlike the other send calls, the file ids are not placed in this body; they go to
        // quoteMessage as a separate named argument.
        val quoteMessageBody = QuoteMessageBody(quoteMessageId, chainId, message, payload!!)
        return RestApi.prepareRequest(
                messageService.quoteMessage(quoteMessageBody, fileIds = fileIds)
        ).map { it.message }
    }

    /**
     * This sends into an existing chat by chatId, while createChatWithStickerSend starts a new
     * chat with a user.
     */
    override fun sendSticker(stickerId: Long, chatId: Long, payload: String?): Single<MessageModel> {
        return RestApi.prepareRequest(
                messageService.sendSticker(SendStickerBody(stickerId, chatId, payload!!))
        ).map { it.message }
    }

    override fun getStickerSets(): Single<List<StickerSet>> {
        return RestApi.prepareRequest(messageService.getStickerSets())
                .map { it.stickerSets }
    }

    /**
     * Each creation puts a fresh random UUID string in the body, so two calls with identical
     * arguments still send different values.
     */
    override fun createChat(userId: Long, message: String, fileIds: List<String>): Single<ChatModel> {
        return RestApi.prepareRequest(
                messageService.createChat(CreateChatBody(message, userId, fileIds, UUID.randomUUID().toString()))
        ).map { it.chat }
    }

    /**
     * This uses the same per-call UUID as createChat, with a sticker id in place of the text and
     * files.
     */
    override fun createChatWithStickerSend(userId: Long, stickerId: Long): Single<ChatModel> {
        return RestApi.prepareRequest(
                messageService.createChatWithStickerSend(CreateChatWithStickerBody(userId, stickerId, UUID.randomUUID().toString()))
        ).map { it.chat }
    }

    /**
     * The result is the list of Long values taken from the response's data field.
     */
    override fun getUnreadChats(): Single<List<Long>> {
        return RestApi.prepareRequest(messageService.getUnreadChats())
                .map { it.data }
    }
}
