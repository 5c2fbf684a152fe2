/*
 * Pairs a code with a name; FilterCountryCodes matches only the name.
 */
package ru.brivavia.auth

data class CountryCode(val code: String, val name: String)
