package ru.brivavia.events

/**
 * Body of the attend request; status is "Attending", "MaybeAttending" or "NotAttending".
 */
data class EventAttendanceBody(
    val eventId: Long,
    val status: String
)
