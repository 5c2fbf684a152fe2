/*
 * Reports a tap on the announcement image to delegate.callback.onAnnouncementImageClick with the
 * adapter position, then drops further taps until the reset posted for delayMs later runs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class AnnouncementImageClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {

    /**
     * Stays false from a handled tap until the posted reset runs; both the read and the reset
     * happen on the UI thread.
     */
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onAnnouncementImageClick(holder.adapterPosition)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
