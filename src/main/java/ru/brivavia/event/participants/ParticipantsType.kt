package ru.brivavia.event.participants

/**
 * Who is listed: those sure to attend or those who may attend.
 */
enum class ParticipantsType {
    SURE, NOT_SURE
}
