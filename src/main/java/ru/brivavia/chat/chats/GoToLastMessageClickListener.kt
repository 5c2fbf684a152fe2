/*
 * Debounced click listener. The first click asks the activity to jump to the last message, passing
 * the view, and repeats are ignored until a task posted delayMs later resets the flag.
 */
package ru.brivavia.chat.chats

import android.view.View

class GoToLastMessageClickListener(
    private val delayMs: Long,  // Click delay value in milliseconds
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.goToLastMessage(view)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
