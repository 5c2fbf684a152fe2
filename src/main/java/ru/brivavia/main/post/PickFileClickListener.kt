package ru.brivavia.main.post

import android.view.View

class PickFileClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    /**
     * Cleared on click and restored after delayMs, so taps in between never reach pickFile.
     */
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // Пикер файла
            activity.pickFile()
            // enable the button again after a short delay
            view.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
