package ru.brivavia.messenger

import ru.brivavia.messenger.message.MessageModel

/**
 * The newest message of a chat, shown in the chat list.
 */
data class LastChatMessage(val message: MessageModel)
