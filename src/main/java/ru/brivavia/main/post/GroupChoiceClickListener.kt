/*
 * Opens the group list for publishing in a group, under request code 400.
 */
package ru.brivavia.main.post

import android.view.View

import ru.brivavia.publications.groups.GroupListActivity

class GroupChoiceClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    /**
     * Cleared on the first accepted click, so further taps do nothing until the delayed callback
     * after delayMs sets it back.
     */
    private var notClicked = true

    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            val intent = GroupListActivity.forPublishInGroup(activity)
            activity.startActivityForResult(intent, 400)
            view.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
