/*
 * Reports a tap on the reposted announcement image to
 * delegate.callback.onRepostAnnouncementImageClick with the adapter position, and ignores further
 * taps until the delayed reset of notClicked runs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class RepostAnnouncementImageClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostAnnouncementImageClick(holder.adapterPosition)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
