/*
 * Debounces taps on the add-to-calendar control: the first tap sends the holder's adapter position
 * to delegate.callback, and later taps are ignored until delayMs passes.
 */
package ru.brivavia.publications.delegates

import android.view.View

class AddEventToCalendarClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onAddEventToCalendarClick(holder.adapterPosition)
            // For example, with delayMs 500 a second tap at 200 ms is dropped, and a tap at 600 ms
            // goes through.
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
