/*
 * Debounced click listener. The first click forwards the view to the activity's send handler, and
 * clicks within delayMs are dropped until a posted task re-arms it.
 */
package ru.brivavia.chat.chats

import android.view.View

class SendMessageClickListener(
    private val delayMs: Long,
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.onSendMessageClick(view)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
