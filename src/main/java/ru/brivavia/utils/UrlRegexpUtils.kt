package ru.brivavia.utils

import android.net.Uri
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

fun String.checkIfDomainUrl(baseUrl: String?): Boolean {
    val uri = Uri.parse(this)
    // Only links on the company's own host can be domain URLs.
    if (baseUrl == null || !uri.host.equals(Uri.parse(baseUrl).host, ignoreCase = true)) return false
    var result = false
    expressions.forEach {
        // Each pattern is a glob over the whole path of the link, where '*' stands for any text.
        val regex = Regex(it.replace("*", ".*"))
        // Once true, the result stays true, but every pattern is still tried and logged.
        result = if (result || regex.matches(uri.path.orEmpty())) true else false
        Timber.i("$it matching $this result is $result")
    }
    return result
}
