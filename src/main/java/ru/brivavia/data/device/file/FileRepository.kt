/*
 * Lets the user pick files through a separate picker activity and returns them as a Single, or
 * turns path strings straight into File objects. The result arrives through a callback that
 * getFiles hands to PhotoPickerManager. The activity starts before the Single is subscribed, but
 * the callback is installed only on subscription.
 */
package ru.brivavia.data.device.file

import android.app.Activity
import android.content.Intent
import io.reactivex.Single
import ru.brivavia.data.device.photo.EmptyMediaActivity
import ru.brivavia.data.device.photo.PhotoPickerManager
import ru.brivavia.device.FileDataSource
import timber.log.Timber
import java.io.File

class FileRepository(private val activity: Activity) : FileDataSource {
    override fun pickFileFromSystem(isMultiplePhotoSelection: Boolean): Single<List<File>> {
        return getFiles(EmptyMediaActivity.makeFileFromGallery(activity, isMultiplePhotoSelection))
    }

    private fun getFiles(intent: Intent): Single<List<File>> {
        PhotoPickerManager.subscribe()
        activity.startActivity(intent)
        return Single.create {
            val callback = object : PhotoPickerManager.Callback {
                override fun onContentPicked(files: List<File>) {
                    it.onSuccess(files)
                }

                override fun onError(t: Throwable?) {
                    Timber.e(t)
                    it.onError(t!!)
                }

                override fun onCancel() {
                }
            }
            // Disposing the Single calls onCancel, which does nothing, so nothing is emitted after
            // that.
            it.setCancellable {
                callback.onCancel()
            }
            PhotoPickerManager.callback = callback
        }
    }

    override fun pickFileFromUri(list: List<String>): Single<List<File>> = Single.fromCallable {
        list.map {
            // This only wraps each path, so no file is opened or checked.
            File(it)
        }
    }
}
