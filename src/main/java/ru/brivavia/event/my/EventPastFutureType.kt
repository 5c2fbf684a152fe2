package ru.brivavia.event.my

/**
 * Tabs of the current user's events.
 */
enum class EventPastFutureType {
    FUTURE, PAST
}
