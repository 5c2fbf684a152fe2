package ru.brivavia.utils.helpers

object UserNameHelper {
    /**
     * Upper-cased first letters of the first two words: "иван петров" gives "ИП".
     */
    fun getInitials(fullName: String): String =
        fullName.split(' ').filter { it.isNotEmpty() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }
}
