/*
 * Turns an HTML string into a Spanned and returns null for empty input. Opening paragraph tags and
 * tabs are dropped, and closing tags become line breaks, so "<p>a</p>" renders as "a" plus a
 * break.
 */
@file:JvmName("FormatUtilsKt")

package ru.brivavia.utils

import android.text.Html
import android.text.Spanned
import android.text.TextUtils

fun String.fromHtml(): Spanned? {
    if (TextUtils.isEmpty(this)) return null
    val replace = this.replace("<p>", "").replace("\t", "")
    val fixForDemo = replace.replace("</p>", "<br/>")
    return Html.fromHtml(fixForDemo)
}
