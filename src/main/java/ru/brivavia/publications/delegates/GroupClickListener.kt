/*
 * Reports a group tap with the adapter position to delegate.callback.onGroupClick, then keeps
 * notClicked false so repeat taps are ignored until delayMs passes.
 */
package ru.brivavia.publications.delegates

import android.view.View

class GroupClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.callback.onGroupClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
