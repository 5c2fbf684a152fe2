/*
 * Debounces taps on its view. The first tap runs the activity's permission-checked file attach,
 * and any further tap is ignored until delayMs has passed.
 */
package ru.brivavia.publications.publication

import android.view.View

internal class AttachFileClickListener (val delayMs: Long,
                                        val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.attachFileWithPermissionCheck()
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
