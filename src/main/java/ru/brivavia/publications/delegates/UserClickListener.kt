/*
 * Reports a user tap with the adapter position to delegate.callback.onUserClick, ignoring further
 * taps until the reset posted delayMs later sets notClicked back to true.
 */
package ru.brivavia.publications.delegates

import android.view.View

class UserClickListener(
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
