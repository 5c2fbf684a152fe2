/*
 * Opens the activity's photo picker dialog and blocks further clicks on this listener for delayMs
 * after each accepted one.
 */
package ru.brivavia.main.post

import android.view.View

class PhotoPickerClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    /**
     * While false, a click does nothing at all.
     */
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // Пикер фотки
            activity.showPickerPhotoDialog()
            // enable the button again after a short delay
            view.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
