/*
 * Debounced click listener. The first click calls the activity's attach-video handler, and later
 * clicks are ignored until a task posted for delayMs later re-arms it.
 */
package ru.brivavia.chat.chats

import android.view.View

class AttachVideoClickListener(
    private val delayMs: Long,
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.onAttachVideoClick()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
