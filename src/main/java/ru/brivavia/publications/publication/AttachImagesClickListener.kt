/*
 * Debounces taps that open the photo-attach screen for a result. After an accepted tap, later taps
 * do nothing until delayMs has elapsed on the view's message queue.
 */
package ru.brivavia.publications.publication

import android.view.View

import ru.brivavia.publications.publication.photo.AttachPhotoActivity

import timber.log.Timber

internal class AttachImagesClickListener (val delayMs: Long,
                                          val activity: PublicationActivity) : View.OnClickListener {
    private var notClicked = true
    override fun onClick(view: View) {
        if (notClicked) {
            notClicked = false
            Timber.i("ivAttachImages: clicked")
            // The activity receives this screen's result back under request code 111.
            activity.startActivityForResult(
                    AttachPhotoActivity.getIntent(activity),
                    111
            )
            view.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
