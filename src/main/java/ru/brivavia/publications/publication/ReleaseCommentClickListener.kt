/*
 * Debounces taps that end comment editing through the activity's presenter. Repeat taps within
 * delayMs are ignored.
 */
package ru.brivavia.publications.publication

import android.view.View

internal class ReleaseCommentClickListener (val delayMs: Long,
                                            val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.presenter.releaseCommentEditing()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
