/*
 * Reports a tap on the reposted user to delegate.callback.onRepostUserClick with the adapter
 * position, then drops repeat taps until delayMs has passed.
 */
package ru.brivavia.publications.delegates

import android.view.View

class RepostUserClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onRepostUserClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
