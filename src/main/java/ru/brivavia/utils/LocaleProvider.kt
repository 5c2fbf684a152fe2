/*
 * Chooses the app locale from the device configuration and formats date-times for display with it.
 * Russian and German device locales are kept, and any other becomes English. getFormattedDate
 * leaves out the year for dates in the current year. When the locale is German it uses formatters
 * built in init from a fixed map of month names.
 */
package ru.brivavia.utils

import android.os.Build
import java.util.HashMap
import java.util.Locale
import org.threeten.bp.LocalDateTime
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.format.DateTimeFormatter
import org.threeten.bp.format.DateTimeFormatterBuilder
import org.threeten.bp.temporal.ChronoField
import ru.brivavia.MainApp

object LocaleProvider {

    /**
     * Recomputed on every read, whereas the formatters below capture it once, when the object is
     * initialized.
     */
    val DEFAULT_LOCALE: Locale
        get() {
            val currentLocale: Locale?
            currentLocale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                MainApp.instance.resources.configuration.locales[0]
            else
                MainApp.instance.resources.configuration.locale

            return when {
                currentLocale!!.language == Locale("ru").language  -> currentLocale
                currentLocale.language == Locale("de").language ->  currentLocale
                else -> Locale("en")
            }
        }

    val monthMapDe = HashMap<Long, String>()

    /**
     * Captured once at initialization, so "current year" means the year at that moment.
     */
    private val now = LocalDateTime.now()

    /**
     * A German date this year, 5 March at 14:07, gives "5. März, 14:07". A date from another year
     * also gets its four-digit year before the comma.
     */
    fun getFormattedDate(dateTime: OffsetDateTime): String =
        if (DEFAULT_LOCALE.language == Locale("de").language) {
            if (dateTime.year == now.year)
                dateTime.format(dateFormatterDe)
            else
                dateTime.format(fullDateFormatterDe)
        } else {
            if (dateTime.year == now.year)
                dateTime.format(dateFormatter)
            else
                dateTime.format(fullDateFormatter)
        }

    private val fullDateFormatterDe: DateTimeFormatter
    private val dateFormatterDe: DateTimeFormatter
    private val fullDateFormatter = DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm", DEFAULT_LOCALE)
    private val dateFormatter = DateTimeFormatter.ofPattern("d MMM HH:mm", DEFAULT_LOCALE)

    /**
     * Runs after the property initializers above it, so monthMapDe is filled before the builders
     * read it. The German formatters take month text from this map rather than from locale data.
     */
    init {
        monthMapDe[1L] = "Jan"
        monthMapDe[2L] = "Feb"
        monthMapDe[3L] = "März"
        monthMapDe[4L] = "Apr"
        monthMapDe[5L] = "Mai"
        monthMapDe[6L] = "Juni"
        monthMapDe[7L] = "Juli"
        monthMapDe[8L] = "Aug"
        monthMapDe[9L] = "Sep"
        monthMapDe[10L] = "Okt"
        monthMapDe[11L] = "Nov"
        monthMapDe[12L] = "Dez"

        fullDateFormatterDe = DateTimeFormatterBuilder()
            .appendPattern("d. ")
            .appendText(ChronoField.MONTH_OF_YEAR, monthMapDe)
            .appendPattern(" yyyy")
            .appendPattern(", HH:mm")
            .toFormatter()

        dateFormatterDe = DateTimeFormatterBuilder()
            .appendPattern("d. ")
            .appendText(ChronoField.MONTH_OF_YEAR, monthMapDe)
            .appendPattern(", HH:mm")
            .toFormatter()
    }
}
