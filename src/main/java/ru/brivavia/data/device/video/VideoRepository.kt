/*
 * Supplies video files by launching EmptyMediaActivity for camera or gallery capture, reading
 * stored file paths through MediaStore, and compressing files with SiliCompressor into a
 * "compressed" folder under the app's files directory. Capture results arrive through the shared
 * static PhotoPickerManager.callback: getVideos subscribes the manager, starts the activity, and
 * turns the delivered files or error into a Single. Gallery loading runs a blocking content query
 * inside Single.fromCallable and then drops zero-length entries.
 */
package ru.brivavia.data.device.video

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.provider.MediaStore

import com.iceteck.silicompressorr.SiliCompressor

import io.reactivex.Single

import java.io.File

import ru.brivavia.R
import ru.brivavia.data.device.photo.EmptyMediaActivity
import ru.brivavia.data.device.photo.PhotoPickerManager
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.device.VideoDataSource

import timber.log.Timber

class VideoRepository(private val activity: Activity) : VideoDataSource {
    /**
     * Keeps only the first file of the delivered list.
     */
    override fun makeVideoByCamera(): Single<File> =
            getVideos(EmptyMediaActivity.makeVideoByCamera(activity))
                    .map { it[0] }


    override fun pickVideosFromGallery(isMultipleVideoSelection: Boolean): Single<List<File>> =
            getVideos(EmptyMediaActivity.makeVideoFromGallery(activity, isMultipleVideoSelection))

    override fun compressFile(path: String): String {
        val sourceFile = File(path)

        val folder = File(activity.filesDir, "compressed")
        folder.mkdirs()

        val targetFile = File(folder, sourceFile.name)
        if (!targetFile.exists()) {
            Timber.i("PATH: ${targetFile.absolutePath}")
            targetFile.createNewFile()
        }
        // compressVideo is given the folder rather than targetFile, and the string it returns is
        // what callers receive as the compressed path.
        return SiliCompressor.with(activity.applicationContext).compressVideo(path, folder.absolutePath)
    }

    override fun compressFiles(list: List<String>): List<File> =
            list.map { File(compressFile(it)) }


    private fun getVideos(intent: Intent): Single<List<File>> {
        PhotoPickerManager.subscribe()
        // The activity starts as soon as getVideos is called, while the callback below is
        // installed only when the returned Single is subscribed.
        activity.startActivity(intent)

        return Single.create { emitter ->
            val callback = object : PhotoPickerManager.Callback {
                override fun onCancel() {
                    // Clears the shared callback only if it is still this one, so disposing an
                    // older Single does not detach a newer request's callback.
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
            // Disposing the Single runs onCancel, which detaches the callback.
            emitter.setCancellable { callback.onCancel() }
            PhotoPickerManager.callback = callback
        }
    }

    override fun loadVideoFromGallery(): Single<List<String>> =
            Single.fromCallable {
                try {
                    getVideosPath(activity)
                            .apply { removeBrokenVideos(this) }
                } catch (ex: SecurityException) {
                    // A SecurityException from the content query becomes
                    // NeverAskedAgainPermissionException carrying the localized denial message.
                    throw NeverAskedAgainPermissionException(activity.getString(R.string.permissions_gallery_denied))
                }
            }

    private fun getVideosPath(context: Context): MutableList<String> {
        //TODO: завернуть в rx
        val imagesPathList = mutableListOf<String>()
        val videoUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        //FIXME возможно и видео и фото
        val projectionData = arrayOf(MediaStore.MediaColumns.DATA)
        // No selection or sort order is passed, so every row of the collection is read.
        val cursor = context.contentResolver.query(videoUri, projectionData
                , null, null, null)
        cursor?.use {
            val columnIndex = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)

            while (it.moveToNext()) {
                val selectedVideoPath = it.getString(columnIndex)
                // Each new path is inserted at index 0, so the list ends in reverse cursor order,
                // with repeats skipped; rows a, b, a give [b, a].
                if (!imagesPathList.contains(selectedVideoPath))
                    imagesPathList.add(0, selectedVideoPath)
            }
        }
        return imagesPathList
    }

    private fun removeBrokenVideos(listImagesPath: MutableList<String>) {
        // Walks from the end so removeAt does not shift the indices still to be checked.
        for (i in listImagesPath.size - 1 downTo 0)
            if (File(listImagesPath[i]).length() == 0L) {
                // remove the path from the list if the file size is 0
                listImagesPath.removeAt(i)
            }
    }
}
