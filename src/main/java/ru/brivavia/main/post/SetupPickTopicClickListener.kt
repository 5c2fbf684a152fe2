/*
 * Starts the topic picker for result under request code 100 and ignores further clicks until
 * delayMs has passed, so a fast double tap opens only one picker.
 */
package ru.brivavia.main.post

import android.view.View

import ru.brivavia.publications.publication.tag.PickTopicActivity

class SetupPickTopicClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // пикер тегов
            activity.startActivityForResult(PickTopicActivity.navigate(activity), 100)
            // enable the button again after a short delay
            view.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
