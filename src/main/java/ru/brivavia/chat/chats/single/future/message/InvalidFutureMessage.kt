package ru.brivavia.chat.chats.single.future.message

/**
 * A future message that has neither text nor files, so it can never be sent.
 */
class InvalidFutureMessage : Exception()
