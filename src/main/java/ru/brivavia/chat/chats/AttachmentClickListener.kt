/*
 * Debounced click listener. The first click passes the clicked view to the activity's attachment
 * handler, and repeats are ignored until a task posted delayMs later resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class AttachmentClickListener(
    private val delayMs: Long,  // Click delay value in milliseconds
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.onAttachmentClick(view)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
