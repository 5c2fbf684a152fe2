/*
 * Forwards a message by passing its id, target chat and payload to the message data source, after
 * logging the id.
 */
package ru.brivavia.chat.chats.single.future

import io.reactivex.Single

import ru.brivavia.chat.chats.single.future.message.ForwardFutureMessage
import ru.brivavia.messenger.MessageDataSource
import ru.brivavia.messenger.message.MessageModel

import timber.log.Timber

class SendForwardMessage(private val messageDataSource: MessageDataSource) : 
        SendMessageStrategy<ForwardFutureMessage> {

  override fun execute(futureMessage: ForwardFutureMessage) : Single<MessageModel> {
    Timber.i("Message id in execute: ${futureMessage.messageId}")

    // The Single comes straight from the data source, so its result and errors reach the caller
    // unchanged.
    return messageDataSource.forwardMessage(
            futureMessage.messageId,
            futureMessage.chatId,
            futureMessage.payload
    )
  }

}
