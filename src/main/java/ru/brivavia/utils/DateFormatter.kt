/*
 * Turns a past LocalDateTime into a label relative to the current time: now, minutes or hours ago,
 * yesterday, the day before, then day and month, or the full date in another year. Patterns use
 * LocaleProvider.DEFAULT_LOCALE, with a German-style day-month pattern when its language is
 * German.
 */
package ru.brivavia.utils

import android.content.Context

import java.util.Locale

import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.temporal.ChronoUnit

import ru.team.R

class DateFormatter(private val context: Context) {
    private val fullYearFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd'.'MM'.'yyyy", LocaleProvider.DEFAULT_LOCALE)
    private val monthFormat: DateTimeFormatter = DateTimeFormatter.ofPattern("dd MMMM", LocaleProvider.DEFAULT_LOCALE)
    private val monthFormatDe: DateTimeFormatter = DateTimeFormatter.ofPattern("d. MMMM", LocaleProvider.DEFAULT_LOCALE)

    fun format(date: LocalDateTime): String {
        val now = LocalDateTime.now()

        // Other years return early, so later checks compare dayOfYear only within one year; Dec 31
        // seen on Jan 1 gets the full date.
        if (date.year != now.year)
            return date.format(fullYearFormat)

        return when {
            date.dayOfYear == now.dayOfYear -> {
                // Compares hour fields, not elapsed time: 10:50 to 11:20 gives 1 though only 30
                // minutes passed, hence the ChronoUnit check below.
                val hoursDiff = now.hour - date.hour
                if (hoursDiff == 0) {
                    val minutesDiff = now.minute - date.minute
                    // Differences of 0 to 4 minutes read as now.
                    if (minutesDiff <= 4)
                        context.getString(R.string.date_time_now)
                    else
                        context.resources.getQuantityString(R.plurals.date_time_minutes_ago, minutesDiff, minutesDiff)
                } else {
                    val diffMinutes = ChronoUnit.MINUTES.between(date, now)
                    if (diffMinutes < 60) {
                        context.resources.getQuantityString(R.plurals.date_time_minutes_ago, diffMinutes.toInt(), diffMinutes.toInt())
                    } else {
                        context.resources.getQuantityString(R.plurals.date_time_hours_ago, hoursDiff, hoursDiff)
                    }
                }
            }
            date.dayOfYear == now.dayOfYear - 1 -> context.getString(R.string.date_time_yesterday)
            date.dayOfYear == now.dayOfYear - 2 -> context.getString(R.string.date_time_before_yesterday)
            LocaleProvider.DEFAULT_LOCALE.language == Locale("de").language -> date.format(monthFormatDe)
            else -> date.format(monthFormat)
        }
    }
}
