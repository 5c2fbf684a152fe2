package ru.brivavia.fullscreenimage

import android.content.Context
import android.graphics.Bitmap
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.BitmapUtils
import ru.brivavia.data.RxSchedulers
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * Presenter for fullscreen image
 */
class FullscreenPresenter(private val view: FullscreenPresenter.View,
                          @UiThread private val uiScheduler: Scheduler,
                          @UiThread private val rxSchedulers: RxSchedulers
): SubscriptionsPresenter() {

    interface View {
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onFileFromBitmapCreated(file: File)
    }

    override fun start() {

    }

    /**
     * Creates a file from the bitmap on the io scheduler and passes it to the view
     * @param context context
     * @param image bitmap image
     */
    internal fun createFileFromBitmap(context: Context, image: Bitmap) {
        // The bitmap is written on the io scheduler and the result is delivered on uiScheduler.
        // Adding the subscription to subscriptions lets the base presenter track it.
        subscriptions.add(Single.fromCallable{ BitmapUtils.createFileFromBitmap(context, image) }
                .subscribeOn(rxSchedulers.io)
                .observeOn(uiScheduler)
                .doAfterTerminate{ view.dismissLoadingDialog() }
                .subscribe({
                    if (it != null) view.onFileFromBitmapCreated(it)
                }, {
                    // On error the view gets no file callback, and the error is only logged.
                    Timber.e(it)
                }))
    }
}
