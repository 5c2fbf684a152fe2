/*
 * Starts the user picker for result under request code 200, the code its result comes back to the
 * activity with, and ignores repeat clicks until delayMs elapses.
 */
package ru.brivavia.main.post

import android.view.View

import ru.brivavia.publications.publication.user.PickUserActivity

class SetupPickUserClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    /**
     * False between an accepted click and the delayed reset.
     */
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            // Пикер пользователя
            activity.startActivityForResult(PickUserActivity.navigate(activity), 200)
            // enable the button again after a short delay
            view.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
