package ru.brivavia.base

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan

object FullNameSpannable {
    /**
     * The first name (see [FullNameParser]) in bold, the rest of the name as is.
     */
    fun construct(fullName: String): Spannable = SpannableString(fullName).apply {
        setSpan(StyleSpan(Typeface.BOLD), 0, FullNameParser.parseFirstName(fullName).length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
