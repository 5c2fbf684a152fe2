/*
 * Splits at the first space: "ab cd" gives "ab" and " cd", with the space kept. With no space,
 * both return the input.
 */
package ru.brivavia.base

object FullNameParser {

    fun parseLastName(fullName: String): String {
        val index = fullName.indexOf(' ')
        return if (index < 0) fullName else fullName.substring(fullName.indexOf(' '))
    }

    fun parseFirstName(fullName: String): String {
        val index = fullName.indexOf(' ')
        return if (index < 0) fullName else fullName.substring(0, fullName.indexOf(' '))
    }
}
