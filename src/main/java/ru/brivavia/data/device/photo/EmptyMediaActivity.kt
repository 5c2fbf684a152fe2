/*
 * Runs as an activity that sets no content view and exists to fetch one camera capture or gallery
 * pick, handing the outcome to PhotoPickerManager rather than returning an activity result.
 * Callers build the launch intent with a companion factory. onCreate reads those extras and builds
 * a MediaFilePicker with the activity as its listener. On a fresh start it goes through the
 * permission-check extensions to launch the camera or gallery. Permission answers and activity
 * results come back here, and the picked-files, cancel and error paths each notify
 * PhotoPickerManager and then finish the activity.
 */
package ru.brivavia.data.device.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import java.io.File

import ru.brivavia.ApplicationException
import ru.brivavia.R
import ru.brivavia.data.device.photo.errors.NeverAskedAgainPermissionException
import ru.brivavia.data.device.photo.errors.PermissionDeniedException

import timber.log.Timber

/**
 * Активити для того, чтобы показать разрешения на работу с камерой и галереей
 */
class EmptyMediaActivity : Activity(), MediaFilePicker.OnFilePickerListener {

    /**
     * Built in onCreate; its state round-trips through ARG_PHOTO_PICKER so a recreated activity
     * carries on with the same pick.
     */
    private lateinit var mediaFilePicker: MediaFilePicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val isMultiplePhotoSelection = intent.getBooleanExtra(EXTRA_IS_MULTIPLE_PHOTO_SELECTION, false)

        // Falls back to 1, the value the photo factories pass, when the extra is missing.
        val contentType = intent.getIntExtra(EXTRA_CONTENT_TYPE, 1)
        // The activity serves as both context and OnFilePickerListener; the last argument is null
        // on a fresh start and the bundle saved in onSaveInstanceState after recreation.
        mediaFilePicker = MediaFilePicker(this, this, contentType, isMultiplePhotoSelection, savedInstanceState?.getBundle(ARG_PHOTO_PICKER))

        mediaFilePicker.setPrivateDir(true)

        // The cast throws if the intent has no EXTRA_IMAGE_SOURCE, so the activity must be started
        // through the companion factories.
        val imageSource = intent.getSerializableExtra(EXTRA_IMAGE_SOURCE) as ImageSource
        Timber.d("imageSource = ${imageSource.name}")

        // Only a fresh start launches anything; after recreation the earlier request is already in
        // flight, and launching again would open a second camera or permission dialog.
        if (savedInstanceState == null) when (imageSource) {
            ImageSource.CAMERA -> requestCameraIntentWithPermissionCheck()
            ImageSource.GALLERY -> requestGalleryIntentWithPermissionCheck()
            else -> {
            }
        }
    }

    /**
     * Stores the picker's state under ARG_PHOTO_PICKER, which onCreate hands back to the new
     * picker.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(ARG_PHOTO_PICKER, mediaFilePicker.saveState())
        super.onSaveInstanceState(outState)
    }

    /**
     * The dispatcher calls this only once permissions are held; calling it directly skips that
     * check.
     */
    fun requestCameraIntent() {
        mediaFilePicker.requestCameraIntent()
    }

    fun requestGalleryIntent() {
        mediaFilePicker.requestGalleryIntent()
    }

    /**
     * The picker sees every result first. A canceled result also disposes the manager's
     * subscription and closes the activity, while any other result leaves the activity open until
     * the picker reports through onFilesPicked.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mediaFilePicker.onActivityResult(requestCode, resultCode, data)
        Timber.d("onActivityResult:: resultCode = $resultCode")

        if (resultCode == RESULT_CANCELED) {
            PhotoPickerManager.cancel()
            finish()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards to the two-argument extension, which matches the request code and either
        // launches the intent or calls one of the denial handlers below.
        onRequestPermissionsResult(requestCode, grantResults)
        Timber.d("onRequestPermissionsResult:: requestCode = $requestCode  permissions = $permissions grantResults = $grantResults")
    }

    /**
     * Listener callback from the picker: the files go into PhotoPickerManager's subject, which
     * hands them to its callback on the main thread.
     */
    override fun onFilesPicked(files: List<File>) {
        PhotoPickerManager.setContentPicked(files)
        finish()

    }

    fun onPermissionDeniedForPickPhotoFromGallery() {
        Timber.d("onPermissionDeniedForPickPhotoFromGallery")
        onError(PermissionDeniedException(getString(R.string.permissions_gallery_denied)))
    }

    /**
     * The dispatcher picks the "Never" handlers when the system will no longer prompt; they raise
     * NeverAskedAgainPermissionException so the receiver can tell this apart from a plain denial.
     */
    fun onNeverForPickPhotoFromGallery() {
        Timber.d("onNeverForPickPhotoFromGallery")
        onError(NeverAskedAgainPermissionException(getString(R.string.permissions_gallery_denied)))
    }

    fun onPermissionDeniedForCamera() {
        Timber.d("onPermissionDeniedForPickPhotoFromGallery")
        onError(PermissionDeniedException(getString(R.string.permissions_camera_denied)))
    }

    fun onNeverForCamera() {
        Timber.d("onNeverForPickPhotoFromGallery")
        onError(NeverAskedAgainPermissionException(getString(R.string.permissions_camera_denied)))
    }

    /**
     * The error is pushed into PhotoPickerManager, which terminates and replaces its subject; the
     * activity then closes.
     */
    private fun onError(throwable: ApplicationException) {
        Timber.d("onError:: message = ${throwable.message}")
        PhotoPickerManager.setError(throwable)
        finish()
    }

    companion object {
        private const val EXTRA_IMAGE_SOURCE = "EXTRA_IMAGE_SOURCE"
        private const val EXTRA_RESULT_FILE_URI = "EXTRA_RESULT_FILE_URI"
        private const val EXTRA_IS_MULTIPLE_PHOTO_SELECTION = "EXTRA_IS_MULTIPLE_PHOTO_SELECTION"
        private const val EXTRA_CONTENT_TYPE = "EXTRA_CONTENT_TYPE"
        private const val ARG_PHOTO_PICKER = "ARG_PHOTO_PICKER"

        /**
         * The factories differ only in source, multi-select flag and content type: 1 for photos, 2
         * for video, 3 for gallery files; the camera factories always turn multi-select off.
         */
        fun makePhotoByCamera(context: Context): Intent {
            return createIntent(context, ImageSource.CAMERA, false, 1)
        }

        fun makePhotoFromGallery(context: Context, isMultiplePhotoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultiplePhotoSelection, 1)
        }

        fun makeFileFromGallery(context: Context, isMultiplePhotoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultiplePhotoSelection, 3)
        }

        fun makeVideoByCamera(context: Context): Intent {
            return createIntent(context, ImageSource.CAMERA, false, 2)
        }

        fun makeVideoFromGallery(context: Context, isMultipleVideoSelection: Boolean = false): Intent {
            return createIntent(context, ImageSource.GALLERY, isMultipleVideoSelection, 2)
        }

        private fun createIntent(context: Context, imageSource: ImageSource, isMultiplePhotoSelection: Boolean, contentType: Int): Intent {
            val intent = Intent(context, EmptyMediaActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_SOURCE, imageSource)
            intent.putExtra(EXTRA_IS_MULTIPLE_PHOTO_SELECTION, isMultiplePhotoSelection)
            intent.putExtra(EXTRA_CONTENT_TYPE, contentType)
            return intent
        }

        /**
         * Returns null for a null intent, otherwise the Uri stored under EXTRA_RESULT_FILE_URI, or
         * null when that extra is absent.
         */
        fun unpackData(data: Intent?): Uri? {
            return if (data == null) null else data.getParcelableExtra<Uri>(EXTRA_RESULT_FILE_URI)
        }
    }
}
