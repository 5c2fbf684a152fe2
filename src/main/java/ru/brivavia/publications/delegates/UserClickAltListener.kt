/*
 * Reports a user tap to delegate.callback.onUserClick with the adapter position, and suppresses
 * repeat taps until the reset posted delayMs later runs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class UserClickAltListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onUserClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
