/*
 * Debounces taps that open the topic picker for a result. Taps within delayMs of an accepted one
 * are dropped.
 */
package ru.brivavia.publications.publication

import android.view.View

import ru.brivavia.publications.publication.tag.PickTopicActivity

internal class PickTopicClickListener(val delayMs: Long,
                                      val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            activity.startActivityForResult(
                    PickTopicActivity.navigate(activity),
                    444
            )
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
