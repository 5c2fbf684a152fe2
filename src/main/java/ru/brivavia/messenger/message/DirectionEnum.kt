/*
 * Direction of a chat message: incoming to the user or outgoing.
 */
package ru.brivavia.messenger.message

enum class DirectionEnum {
    INCOMING,
    OUTGOING
}
