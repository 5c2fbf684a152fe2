package ru.brivavia.data.device.photo

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns

import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID

import timber.log.Timber

/**
 * Starts the camera or a gallery/file chooser for [activity] and hands the picked content to
 * [listener] as local files. contentType: 1 photo, 2 video, 3 any file. Chosen content is copied
 * into the cache dir, so the files stay readable after the chooser's grant ends.
 */
class MediaFilePicker(
        private val activity: Activity,
        private val listener: OnFilePickerListener,
        private val contentType: Int,
        private val isMultiple: Boolean,
        savedState: Bundle?
) {

    private var isPrivateDir = false

    /**
     * Where the camera writes; kept in the saved state, because the activity may be recreated
     * while the camera is open.
     */
    private var cameraFile: File? = savedState?.getString(STATE_CAMERA_FILE)?.let { File(it) }

    /**
     * True keeps camera shots in the app's own external dir instead of the shared one.
     */
    fun setPrivateDir(isPrivate: Boolean) {
        isPrivateDir = isPrivate
    }

    fun saveState(): Bundle = Bundle().apply { putString(STATE_CAMERA_FILE, cameraFile?.absolutePath) }

    fun requestCameraIntent() {
        val isVideo = contentType == CONTENT_VIDEO
        val dirType = if (isVideo) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val dir = (if (isPrivateDir) activity.getExternalFilesDir(dirType) else Environment.getExternalStoragePublicDirectory(dirType))
                ?: activity.filesDir
        dir.mkdirs()
        val file = File(dir, "${System.currentTimeMillis()}${if (isVideo) ".mp4" else ".jpg"}")
        cameraFile = file

        val intent = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.packageName + ".provider", file))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivityForResult(intent, REQUEST_CAMERA)
    }

    fun requestGalleryIntent() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
                .setType(when (contentType) {
                    CONTENT_PHOTO -> "image/*"
                    CONTENT_VIDEO -> "video/*"
                    else -> "*/*"
                })
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, isMultiple)
        activity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_GALLERY)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CAMERA -> listener.onFilesPicked(listOfNotNull(cameraFile?.takeIf { it.length() > 0L }))
            REQUEST_GALLERY -> listener.onFilesPicked(pickedUris(data).mapNotNull { copyToCache(it) })
        }
    }

    private fun pickedUris(data: Intent?): List<Uri> {
        val clipData = data?.clipData ?: return listOfNotNull(data?.data)
        return (0 until clipData.itemCount).map { clipData.getItemAt(it).uri }
    }

    /**
     * Null when the content can't be read; the other picked files still go through.
     */
    private fun copyToCache(uri: Uri): File? = try {
        val dir = File(File(activity.cacheDir, PICKED_DIR), UUID.randomUUID().toString()).apply { mkdirs() }
        val file = File(dir, displayName(uri))
        activity.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        file
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    private fun displayName(uri: Uri): String {
        val name = activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        }
        return name ?: uri.lastPathSegment?.substringAfterLast('/') ?: System.currentTimeMillis().toString()
    }

    interface OnFilePickerListener {
        fun onFilesPicked(files: List<File>)
    }

    private companion object {
        const val CONTENT_PHOTO = 1
        const val CONTENT_VIDEO = 2

        const val REQUEST_CAMERA = 501
        const val REQUEST_GALLERY = 502

        const val STATE_CAMERA_FILE = "STATE_CAMERA_FILE"
        const val PICKED_DIR = "picked"
    }
}
