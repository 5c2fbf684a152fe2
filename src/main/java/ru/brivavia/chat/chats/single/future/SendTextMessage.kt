/*
 * Turns a queued text message into a sent one. Its files go up first, then the helper checks their
 * ids together with the message, then one of two data-source calls sends it.
 */
package ru.brivavia.chat.chats.single.future

import io.reactivex.Single

import ru.brivavia.chat.chats.single.future.message.TextFutureMessage
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.message.MessageModel

/**
 * Uploads the message's files, then sends it as a reply when it quotes a message, or as a plain
 * message otherwise.
 */
class SendTextMessage(
    private val sendMessageHelper: SendMessageHelper,
    private val messageDataSource: MessageDataSource
) : SendMessageStrategy<TextFutureMessage> {

    override fun execute(futureMessage: TextFutureMessage): Single<MessageModel> {
        return sendMessageHelper.uploadFiles(futureMessage)
            .map { files -> files.map { it.id } }
            .flatMap { fileIds ->
                val text = futureMessage.text.orEmpty()
                // The send starts only once validation completes; Single.defer keeps the
                // data-source call from being made while the chain is built.
                sendMessageHelper.validateMessage(futureMessage, fileIds)
                    .andThen(Single.defer {
                        // A set quote id picks replyMessage; a null one falls back to sendMessage.
                        futureMessage.quoteMessageId?.let {
                            messageDataSource.replyMessage(it, futureMessage.chatId, text, fileIds, futureMessage.payload)
                        } ?: messageDataSource.sendMessage(futureMessage.chatId, text, fileIds, futureMessage.payload)
                    })
            }
    }
}
