/*
 * Debounced click listener. The first click clears the reply preview by passing null and then ends
 * action mode. Repeats are ignored until a task posted delayMs later re-arms it.
 */
package ru.brivavia.chat.chats

import android.view.View

class ReplyCancelClickListener(
    private val delayMs: Long,
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.showReplyContent(null)
            activity.disableActionMode()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
