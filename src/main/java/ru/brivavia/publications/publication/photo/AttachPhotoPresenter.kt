/*
 * Runs the camera and gallery use cases and passes their results to View. Each subscription is
 * added to the base class's subscriptions collection. Failures from either flow go through
 * processError, which routes permission exceptions to separate View callbacks and every other
 * error to showError.
 */
package ru.brivavia.publications.publication.photo

import io.reactivex.Scheduler
import io.reactivex.functions.Consumer

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException
import ru.brivavia.device.LoadPhotosFromGallery
import ru.brivavia.device.MakePhotoByCamera
import ru.brivavia.utils.rx.UiThread

class AttachPhotoPresenter(
        private val view: View,
        private val makePhotoByCamera: MakePhotoByCamera,
        private val loadPhotosFromGallery: LoadPhotosFromGallery,
        @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {
    override fun start() {}

    fun makePhotoByCamera() {
        // Both subscribeOn and observeOn use the UI scheduler, so the use case starts and delivers
        // its result on the UI thread.
        plusAssign(subscriptions, makePhotoByCamera.execute(null)
                .subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribe(Consumer {
                    // If the use case emits a null file, the view receives a null path.
                    view.onPhotoPicked(it?.absolutePath)
                }, ::processError))
    }

    fun loadPhotosOnDevice() {
        plusAssign(subscriptions, loadPhotosFromGallery.execute(null)
                .subscribeOn(uiScheduler)
                .observeOn(uiScheduler)
                .subscribe(Consumer {
                    view.onPhotosLoaded(it)
                }, ::processError))
    }

    /**
     * A permission exception whose message is null produces no View call at all. Only other errors
     * reach showError, which can be given a null message.
     */
    private fun processError(error: Throwable?) {
        if (error is NeverAskedAgainPermissionException) {
            error.message?.let(view::onNeverAskedAgainPermission)
        } else if (error is PermissionDeniedException) {
            error.message?.let(view::onDeniedPermission)
        } else
            view.showError(error?.message)
    }

    interface View {
        fun onPhotoPicked(path: String?)
        fun onDeniedPermission(message: String)
        fun onNeverAskedAgainPermission(message: String)
        fun onPhotosLoaded(paths: List<String>)
        fun showError(message: String?)
    }
}
