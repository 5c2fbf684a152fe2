/*
 * Turns the device's photo sources into Rx singles. Camera and gallery picks start a picker
 * activity and then wait for its result through PhotoPickerManager's single callback slot, which
 * each subscription fills. Shared paths are mapped straight to files, and a MediaStore query lists
 * the paths of the gallery's photos. The slot holds one callback at a time.
 */
package ru.brivavia.data.device.photo

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore

import io.reactivex.Single

import java.io.File

import ru.brivavia.R
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.device.PhotoDataSource

import timber.log.Timber

class PhotoRepository(private val activity: Activity) : PhotoDataSource {

    /**
     * The picker's list is cut to its first file; an empty list ends the single with an error.
     */
    override fun makePhotoByCamera(): Single<File> =
            getPhotos(EmptyMediaActivity.makePhotoByCamera(activity))
                    .map { it[0] }

    override fun pickPhotosFromGallery(isMultiplePhotoSelection: Boolean): Single<List<File>> =
            getPhotos(EmptyMediaActivity.makePhotoFromGallery(activity, isMultiplePhotoSelection))

    /**
     * Paths that could not be resolved come as empty strings and are dropped.
     */
    override fun handlePhotoUri(array: List<String>): Single<List<File>> =
            Single.fromCallable { array.filter { it.isNotEmpty() }.map { File(it) } }

    /**
     * Like the video twin, the picker starts at once; the result reaches the callback registered on
     * subscribe.
     */
    private fun getPhotos(intent: Intent): Single<List<File>> {
        PhotoPickerManager.subscribe()
        activity.startActivity(intent)

        return Single.create { emitter ->
            val callback = object : PhotoPickerManager.Callback {
                override fun onCancel() {
                    // Frees the slot only while it still holds this callback, so disposing an
                    // older subscription can't unhook the callback of a newer pick.
                    if (PhotoPickerManager.callback === this) PhotoPickerManager.callback = null
                }

                override fun onContentPicked(files: List<File>) {
                    emitter.onSuccess(files)
                }

                override fun onError(t: Throwable?) {
                    Timber.e(t)
                    emitter.onError(t!!)
                }
            }
            // Disposal runs onCancel, which frees the slot.
            emitter.setCancellable { callback.onCancel() }
            // Replaces any callback still waiting from an earlier pick.
            PhotoPickerManager.callback = callback
        }
    }

    /**
     * Paths of the gallery photos, newest first, without empty or missing files.
     */
    override fun loadPhotoFromGallery(): Single<List<String>> =
            Single.fromCallable {
                try {
                    val paths = mutableListOf<String>()
                    activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            arrayOf(MediaStore.MediaColumns.DATA), null, null,
                            "${MediaStore.MediaColumns.DATE_ADDED} DESC")?.use {
                        val columnIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)
                        while (it.moveToNext()) {
                            val path = it.getString(columnIndex)
                            // The contains check scans the whole list, so each row costs a linear
                            // search; of a repeated path, the newest row is the one kept.
                            if (path != null && path !in paths && File(path).length() > 0L) paths.add(path)
                        }
                    }
                    paths
                } catch (ex: SecurityException) {
                    // The read permission is missing; this is reported as a refusal that only the
                    // system settings can undo.
                    throw NeverAskedAgainPermissionException(activity.getString(R.string.permissions_gallery_denied))
                }
            }
}
