package ru.brivavia.event.list

/**
 * Categories of the events overview.
 */
enum class EventListType {
    MY, INVITED, NEAR, PAST, CANCELLED
}
