/*
 * Launches the user picker for result under request code 200, the same code
 * SetupPickUserClickListener uses, and drops repeat clicks during the delayMs window.
 */
package ru.brivavia.main.post

import android.view.View

import ru.brivavia.publications.publication.user.PickUserActivity

class InitRecyclerViewClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    /**
     * Cleared on each accepted click; only the delayed callback sets it true again.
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
