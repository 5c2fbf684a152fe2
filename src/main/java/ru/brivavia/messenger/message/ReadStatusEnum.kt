/*
 * Read state of a chat message: either unread or already read.
 */
package ru.brivavia.messenger.message

enum class ReadStatusEnum {
    UNREAD,
    READ
}
