/*
 * Debounced click listener. The first click opens image attaching through the activity, and clicks
 * are ignored until a task posted delayMs later sets notClicked back.
 */
package ru.brivavia.chat.chats

import android.view.View

class AttachImageClickListener(
    private val delayMs: Long,  // Click delay value in milliseconds
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.onAttachImageClick()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
