/*
 * Debounces taps that hand attachment handling to the activity. After one tap, any repeat within
 * delayMs is dropped.
 */
package ru.brivavia.publications.publication

import android.view.View

internal class AttachmentClickListener (val delayMs: Long,
                                        val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.onAttachmentClick()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
