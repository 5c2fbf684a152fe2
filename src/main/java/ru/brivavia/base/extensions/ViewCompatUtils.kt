package ru.brivavia.base.extensions

import android.view.View
import android.widget.EditText
import ru.brivavia.base.states.DebouncingOnClickListener

/**
 * Pause after an accepted tap during which further taps on the same view are ignored.
 */
const val DEFAULT_DELAY_MS = 500L

object ViewCompatUtils {
    const val DEFAULT_DELAY_MS = ru.brivavia.base.extensions.DEFAULT_DELAY_MS
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.onClick(action: (View) -> Unit) = setOnClickListener(action)

/**
 * Taps within [delayMs] of the one that ran [action] are dropped, so a double tap acts once.
 */
fun View.onClickDebounce(delayMs: Long = DEFAULT_DELAY_MS, action: (View) -> Unit) =
    setOnClickListener(object : DebouncingOnClickListener(delayMs) {
        override fun doClick(v: View) = action(v)
    })

fun EditText.setTextWithSelection(text: CharSequence?) {
    textWithSelection = text
}
