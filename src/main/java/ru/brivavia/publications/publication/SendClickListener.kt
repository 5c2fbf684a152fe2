/*
 * Debounces taps on the send control. One tap sends the activity's message, and repeats are
 * ignored for delayMs afterward.
 */
package ru.brivavia.publications.publication

import android.view.View

internal class SendClickListener (val delayMs: Long,
                                  val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.sendMessage()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
