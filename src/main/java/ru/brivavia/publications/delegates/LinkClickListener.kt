/*
 * Reports a link tap to delegate.callback.onLinkClick with the adapter position and
 * holder.isRepost, then ignores repeat taps until the reset posted delayMs later runs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class LinkClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onLinkClick(holder.adapterPosition, holder.isRepost)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
