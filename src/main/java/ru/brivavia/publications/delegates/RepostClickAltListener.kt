/*
 * Reports a repost tap with the adapter position to delegate.callback.onRepostClick, the same call
 * RepostClickListener makes, and ignores repeat taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class RepostClickAltListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
