/*
 * Wraps Android color, drawable, phone-number and HTML APIs so each call picks the platform
 * overload that fits the running SDK level; the CompatUtils object forwards to the HTML extension
 * for callers without extension syntax.
 */
@file:JvmName("CompatUtilsKt")

package ru.brivavia.base.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.text.Spanned
import androidx.core.content.ContextCompat
import java.util.Locale

fun Context.compatColor(colorId: Int): Int = ContextCompat.getColor(this, colorId)

/**
 * The cast is unchecked, so asking for the wrong Drawable subtype fails only where the result is
 * used.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Drawable> Context.compatDrawable(drawableId: Int): T = ContextCompat.getDrawable(this, drawableId) as T

fun String.formatAsPhoneNumber(): String? = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> PhoneNumberUtils.formatNumber(this, Locale.getDefault().country)
    else -> PhoneNumberUtils.formatNumber(this)
}

@Suppress("DEPRECATION")
fun String.fromHtmlCompat(flags: Int? = null): Spanned {
    // Newlines become <br /> first because HTML parsing would otherwise collapse them into spaces.
    val html = this.replace("\n", "<br />")
    return when {
        // A null flags value is passed as 0, the legacy parsing mode.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> if (flags == null) Html.fromHtml(html, 0) else Html.fromHtml(html, flags)
        else -> Html.fromHtml(html)
    }
}

object CompatUtils {
    fun fromHtmlCompat(text: String) = text.fromHtmlCompat()
}
