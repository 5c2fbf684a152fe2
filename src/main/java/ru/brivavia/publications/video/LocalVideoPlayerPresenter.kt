/*
 * Presenter for a video on the device: start does nothing, and each generateVideo shows the
 * loading state, then plays the stored uri with no request headers.
 */
package ru.brivavia.publications.video

import android.net.Uri

import io.reactivex.Scheduler

import ru.brivavia.utils.rx.UiThread

class LocalVideoPlayerPresenter(
    private val view: VideoPlayerPresenter.View,
    @UiThread private val uiScheduler: Scheduler,
    private val uri: Uri
) : VideoPlayerPresenter(view, null, uiScheduler, null, null, null, null) {

    override fun start() {

    }

    override fun generateVideo() = with(view) {
        showLoading()
        showNoHeadersOrdinary(uri)
    }
}
