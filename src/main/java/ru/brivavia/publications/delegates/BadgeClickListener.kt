/*
 * Reports a badge tap to delegate.callback.onBadgeClick with the adapter position and the holder's
 * isRepost flag, then ignores repeat taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class BadgeClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onBadgeClick(holder.adapterPosition, holder.isRepost)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
