/*
 * Drives the full-screen docs screen: it pages through docs from a load-more URL, keeps every
 * loaded doc, saves them after each batch and passes the image files among them to the View. It
 * also shares an image by loading it as a bitmap and writing it to a file off the UI thread, and
 * starts file downloads. All Rx work is added to the inherited subscriptions, and results and
 * errors are handled on uiScheduler.
 */
package ru.brivavia.fullscreenimage.docs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import io.reactivex.Scheduler
import io.reactivex.Single
import java.io.File
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.base.utils.BitmapUtils
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.files.DownloadFile
import ru.brivavia.files.GetDocs
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.SaveLoadedDocsInFullscreen
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

internal class FullscreenDocsPresenter(view: View,
                                       private val getGroupDocs: GetDocs,
                                       private val downloadFile: DownloadFile,
                                       private val saveLoadedDocsInFullscreen: SaveLoadedDocsInFullscreen,
                                       startLoadMoreUrl: String?,
                                       @UiThread private val uiScheduler: Scheduler,
                                       @UiThread private val rxSchedulers: RxSchedulers
) : SubscriptionsPresenter() {

    private val view: View
    init {
        this.view = view
    }

    /**
     * URL of the next batch; it becomes null once the server returns none.
     */
    internal var loadMoreUrl: String? = startLoadMoreUrl
        private set
    internal var isNoMoreData: Boolean = false
        private set

    init {
        // A null start URL means there is nothing to page through from the start.
        isNoMoreData = startLoadMoreUrl == null
    }

    /**
     * Stays -1 until the first load, so reloadDocs before any load passes -1.
     */
    private var currentLoadAdapterPosition = -1

    private var docs = ArrayList<Doc>()

    internal fun hasLoadedDocs() = docs.isNotEmpty()

    internal fun reloadDocs() = loadDocs(currentLoadAdapterPosition)

    internal fun loadDocs(adapterPosition: Int) {
        // Even at the end, the View still gets an empty, final batch for this position.
        if (isNoMoreData) {
            view.showMoreImages(emptyList(), true, adapterPosition)
            return
        }

        // Stored before the request so that reloadDocs after an error retries the same position.
        currentLoadAdapterPosition = adapterPosition

        // loadMoreUrl is not null here, because isNoMoreData is true whenever it is null.
        subscriptions.add(getGroupDocs.execute(GetDocs.ParamsForLoadMore(loadMoreUrl!!))
                .observeOn(uiScheduler)
                .subscribe(
                        { docs ->
                            this.loadMoreUrl = docs.loadMoreUrl

                            if (loadMoreUrl == null) {
                                isNoMoreData = true
                            }

                            // The whole accumulated list is saved, not just this batch.
                            this.docs.addAll(docs.docs)
                            saveLoadedDocs()

                            val images = ArrayList<FullscreenData>()
                            // Only FILE docs whose file has an image become pages; e.g. a batch of
                            // one non-FILE doc, one file without an image and one image file
                            // yields one FullscreenData.
                            for (i in docs.docs.indices) {
                                val doc = docs.docs[i]
                                if (doc.documentType == DocumentType.FILE) {
                                    val file = doc.file!!
                                    file.image?.let {
                                        images.add(FullscreenData(it.urlLarge!!, it.urlSmall, file.id, file.name))
                                    }
                                }
                            }
                            // A page without images: continue with the next one
                            if (images.isEmpty() && !isNoMoreData) {
                                // Each call starts a new request, so this repeats asynchronously
                                // until a batch has images or the URL runs out.
                                loadDocs(adapterPosition)
                            } else {
                                view.showMoreImages(images, isNoMoreData, adapterPosition)
                            }
                        },
                        { processError(it) }
                )
        )
    }

    /**
     * Save failures are only logged and never reach the View.
     */
    private fun saveLoadedDocs() {
        subscriptions.add(saveLoadedDocsInFullscreen.execute(SaveLoadedDocsInFullscreen.Params(docs))
                .observeOn(uiScheduler)
                .subscribe(
                        { },
                        { e -> Timber.e(e) }
                )
        )
    }

    override fun start() {}

    /**
     * The loading dialog is dismissed when the image fails to load, or after the file step ends
     * when it loads.
     */
    internal fun shareImage(context: Context, fullscreenData: FullscreenData) {
        view.showLoadingDialog()

        ImageLoader.loadWithToken(context,
                object : SimpleTarget<Bitmap?>() {
                    override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap?>?) {
                        createFileFromBitmap(context, image)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        view.dismissLoadingDialog()
                    }
                },
                fullscreenData.imageUri)
    }

    private fun createFileFromBitmap(context: Context, image: Bitmap) {
        // The bitmap is written on the io scheduler; doAfterTerminate dismisses the dialog after
        // success or error, and a null file shares nothing.
        subscriptions.add(Single.fromCallable { BitmapUtils.createFileFromBitmap(context, image) }
                .subscribeOn(rxSchedulers.io)
                .observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe(
                        { if (it != null) view.shareImage(it) },
                        { e -> Timber.e(e) }
                )
        )
    }

    /**
     * Success needs no handling here; errors reach the View through processError.
     */
    internal fun downloadImage(sourceUrl: String, filename: String) {
        subscriptions.add(downloadFile.execute(DownloadFile.Params(sourceUrl, filename))
                .observeOn(uiScheduler)
                .subscribe(
                        { },
                        { this.processError(it) }
                )
        )
    }

    /**
     * The message shown may be null.
     */
    private fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }

    internal interface View {
        fun showError(message: String?)

        fun showLoadingDialog()

        fun dismissLoadingDialog()

        fun shareImage(file: File)

        /**
         * isNoMoreData says whether more batches can follow, and adapterPosition echoes the value
         * given to loadDocs.
         */
        fun showMoreImages(images: List<FullscreenData>, isNoMoreData: Boolean, adapterPosition: Int)
    }
}
