package ru.brivavia.utils

import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneOffset

object DateTimeParser {
    /**
     * Captured once on first use; later zone or daylight saving changes are not applied.
     */
    private val offset: ZoneOffset = OffsetDateTime.now().offset

    /**
     * Parses [OffsetDateTime] from [String]
     * Note, that it always converts the result to the device's [offset], so i.e. "2019-12-25T18:00:00Z" will be equal to "2019-12-25T21:00:00+03:00"
     */
    fun parse(dateTime: String): OffsetDateTime = OffsetDateTime.parse(dateTime).withOffsetSameInstant(offset)
}
