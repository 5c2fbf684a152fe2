/*
 * Debounces taps that open the user picker for a result. Repeat taps are ignored until delayMs has
 * passed.
 */
package ru.brivavia.publications.publication

import android.view.View

import ru.brivavia.publications.publication.user.PickUserActivity

internal class PickUserClickListener(val delayMs: Long,
                                     val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.startActivityForResult(
                    PickUserActivity.navigate(activity),
                    333
            )
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
