/*
 * Submits the edit screen when the post button is tapped. It hides the keyboard, then reads the
 * fields that belong to the presenter's current screen type and hands them to the presenter. Each
 * branch logs one event to Amplitude. Repeat taps are ignored until delayMs passes.
 */
package ru.brivavia.main.post

import android.view.View
import android.widget.EditText

import com.amplitude.api.Amplitude

import ru.brivavia.app.R
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.main.post.delegates.TopMenuEnum

class PostButtonClickListener(
        private val delayMs: Long,
        private val activity: EditPostActivity)
    : View.OnClickListener {

    private var notClicked = true

    override fun onClick(v: View) {
        if (notClicked) {
            notClicked = false

            // Hidden before the branch runs, so it also goes away on screen types that submit
            // nothing.
            DisplayUtils.hideSoftKeyboard(activity)
            when (activity.presenter.currentScreenType) {
                TopMenuEnum.POST -> {
                    Amplitude.getInstance().logEvent("EditPost: clicked on post button, adding post")
                    activity.presenter.processPostAction(activity.findViewById<EditText>(R.id.etText).text.toString(),
                            activity.findViewById<EditText>(R.id.etTitle).text.toString(),
                            activity.getAttachments())
                }
                // The award branch goes to CreatePostPresenter and sends the award text with the
                // selected badge id in place of the title and attachments.
                TopMenuEnum.AWARD -> {
                    Amplitude.getInstance().logEvent("EditPost: clicked on post button, adding reward")
                    (activity.presenter as CreatePostPresenter).createPost(
                            activity.findViewById<EditText>(R.id.etTextAward).text.toString(),
                            activity.delegateBadges.selectedBadgeId)
                }
                else -> Unit
            }

            // enable the button again after a short delay
            v.postDelayed({
                notClicked = true
            }, delayMs)
        }
    }
}
