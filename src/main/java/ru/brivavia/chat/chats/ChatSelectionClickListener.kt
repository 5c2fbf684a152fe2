/*
 * Debounced click listener. The first click hides the soft keyboard and then starts the chat
 * selection activity with true. Further clicks are ignored until a task posted delayMs later
 * re-arms the listener.
 */
package ru.brivavia.chat.chats

import android.view.View

import ru.brivavia.utils.DisplayUtils

class ChatSelectionClickListener(
    private val delayMs: Long,  // Click delay value in milliseconds
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // The keyboard is hidden before the new activity starts, so it does not stay open over
            // it.
            DisplayUtils.hideSoftKeyboard(activity)
            activity.startChatSelectionActivity(true)
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
