package ru.brivavia.base.states

import android.view.View
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS

/**
 * Runs [doClick] for a tap, then ignores taps on this listener until [delayMs] have passed.
 */
abstract class DebouncingOnClickListener(private val delayMs: Long = DEFAULT_DELAY_MS) : View.OnClickListener {

    private var enabled = true

    final override fun onClick(v: View) {
        if (enabled) {
            enabled = false
            v.postDelayed({ enabled = true }, delayMs)
            doClick(v)
        }
    }

    abstract fun doClick(v: View)
}
