/*
 * Sends a like tap with the adapter position to delegate.callback.onLikeClick and blocks further
 * taps on the view until delayMs has passed.
 */
package ru.brivavia.publications.delegates

import android.view.View

class LikeClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onLikeClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
