package ru.brivavia.utils

import kotlin.text.Regex
import timber.log.Timber

val expressions = listOf(
"/*/UserItems/*",
        "/*/CustomForm/*",
        "/*/Note/*",
        "/*/People/*",
        "/*/Groups/*",
        "/*/Files*",
        "/*/*/UserItems/*",
        "/*/*/CustomForm/*",
        "/*/*/Note/*",
        "/*/*/People/*",
        "/*/*/Groups/*",
        "/*/*/Files*"
)

fun String.checkIfDomainUrl(): Boolean {
    var result = false
    expressions.forEach {
        val regex = Regex(it)
        // Once true, the result stays true, but every pattern is still tried and logged.
        result = if (result || regex.containsMatchIn(this)) true else false
        Timber.i("$it matching $this result is $result")
    }
    return result
}
