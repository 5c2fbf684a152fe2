/*
 * Converts ISO-8601 offset timestamps to local date-times in the system zone captured at
 * construction.
 */
package ru.brivavia.data.network

import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId

class DateTimeParser {

    val zoneId = ZoneId.systemDefault()

    val toLocalDate: (String) -> LocalDateTime = { OffsetDateTime.parse(it).atZoneSameInstant(zoneId).toLocalDateTime() }
}
