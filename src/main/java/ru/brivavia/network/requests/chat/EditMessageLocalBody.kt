package ru.brivavia.network.requests.chat

import ru.brivavia.messenger.message.MessageModel

/**
 * Carries a message edited elsewhere (from the chat hub) to the open chat screens.
 */
class EditMessageLocalBody(val message: MessageModel)
