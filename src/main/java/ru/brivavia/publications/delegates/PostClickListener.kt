/*
 * Reports a tap on the post to delegate.listCallback.onPostClick with the adapter position;
 * listCallback must be non-null, and repeat taps are dropped for delayMs.
 */
package ru.brivavia.publications.delegates

import android.view.View

class PostClickListener(
    private val delayMs: Long,
    private val holder: PublicationDelegate.Holder,
    private val delegate: PublicationDelegate
) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            delegate.listCallback!!.onPostClick(holder.adapterPosition)

            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
