/*
 * Formats a birthday as two-digit day, abbreviated month and four-digit year in the default
 * locale; a null date gives null.
 */
package ru.brivavia.main.profile

import org.threeten.bp.LocalDate
import org.threeten.bp.format.DateTimeFormatter

import ru.brivavia.utils.LocaleProvider

class BirthdayFormatter {

  companion object {
    private val FORMAT_PATTERN =
        DateTimeFormatter.ofPattern("dd MMM yyyy", LocaleProvider.DEFAULT_LOCALE)
  }

  fun formatBirthday(birthdayDate: LocalDate?): String? {
    return birthdayDate?.format(FORMAT_PATTERN)
  }
}
