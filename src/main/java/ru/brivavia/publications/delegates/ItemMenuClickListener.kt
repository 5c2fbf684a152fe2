/*
 * Reports a tap on the item menu to delegate.listCallback with holder.ivMenu and the adapter
 * position, and suppresses repeat taps for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class ItemMenuClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // listCallback must be set before any tap: the !! throws NullPointerException when it
            // is null, and no reset is then posted.
            delegate.listCallback!!.onItemMenuClick(
                holder.ivMenu,
                holder.adapterPosition
            )

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
