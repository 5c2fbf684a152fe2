/*
 * Debounced click listener. The first click returns the activity to ordinary mode, and further
 * clicks are ignored until a task posted delayMs later sets notClicked back to true.
 */
package ru.brivavia.chat.chats

import android.view.View

class BackToOrdinaryClickListener(
    private val delayMs: Long,  // Click delay value in milliseconds
    private val activity: SingleChatActivity
) : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.backToOrdinaryMode()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
