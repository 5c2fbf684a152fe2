package ru.brivavia.messenger.message

/**
 * Kind of a chat message; the last five are service messages about the participants.
 */
enum class MessageTypeEnum {
    MESSAGE,
    FORWARD,
    QUOTE,
    FILE_VIDEO,
    FILE_IMAGE,
    FILE_DOCUMENT,
    STICKER,
    ADD_PARTICIPANT,
    REMOVE_PARTICIPANT,
    SELF_REMOVE,
    REMOVE_YOU,
    YOU_NEW_ADMIN
}
