/*
 * Checks two timestamp parsers. The utils parser keeps the instant but moves it into the device's
 * current offset, so the Z and +03:00 forms of one instant compare equal. The network parser's
 * toLocalDate gives the wall-clock time in the default zone.
 */
package ru.brivavia.utils

import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.threeten.bp.Instant
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import ru.brivavia.data.network.DateTimeParser as NetworkDateTimeParser

/**
 * Both parsers turn a server timestamp with any offset into the device's time.
 */
class DateTimeParserTest {

    @Test
    fun parseKeepsTheInstantInTheDeviceOffset() {
        val parsed = DateTimeParser.parse("2019-12-25T18:00:00Z")

        assertEquals(Instant.parse("2019-12-25T18:00:00Z"), parsed.toInstant())
        assertEquals(OffsetDateTime.now().offset, parsed.offset)
        // OffsetDateTime equality needs the same instant and the same offset, which holds because
        // both results land in the device offset.
        assertEquals(parsed, DateTimeParser.parse("2019-12-25T21:00:00+03:00"))
    }

    @Test
    fun toLocalDateGivesTheWallClockOfTheDeviceZone() {
        val zone = TimeZone.getDefault()
        // Moscow is at +03:00 here, so 18:00Z, 21:00+03:00 and 19:00+01:00 all give 21:00; the
        // previous default zone is restored in finally so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"))
        try {
            val parser = NetworkDateTimeParser()
            val expected = LocalDateTime.of(2019, 12, 25, 21, 0)
            assertEquals(expected, parser.toLocalDate("2019-12-25T18:00:00Z"))
            assertEquals(expected, parser.toLocalDate("2019-12-25T21:00:00+03:00"))
            assertEquals(expected, parser.toLocalDate("2019-12-25T19:00:00+01:00"))
        } finally {
            TimeZone.setDefault(zone)
        }
    }
}
