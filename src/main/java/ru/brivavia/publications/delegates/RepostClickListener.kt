/*
 * Sends the adapter position of the tapped publication to delegate.callback.onRepostClick;
 * notClicked stays false from that call until the reset posted with delayMs runs on the view's
 * queue.
 */
package ru.brivavia.publications.delegates

import android.view.View

/**
 * Обработчик нажатий на репост - предотвращает двойные нажатия
 */
class RepostClickListener(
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
