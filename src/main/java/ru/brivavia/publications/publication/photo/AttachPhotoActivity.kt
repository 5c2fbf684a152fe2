/*
 * Lets the user check photos from the device gallery in a three-column grid, or take one with the
 * camera. The screen ends with RESULT_OK and the paths in a string array list. onCreate ties the
 * delegate's selection count to the attach button, then builds the presenter. The presenter fills
 * the adapter through onPhotosLoaded and reports a camera shot through onPhotoPicked. Both ways
 * out go through finishWith, callers read the result with unpackImagesPath, and the presenter is
 * stopped in onDestroy.
 */
package ru.brivavia.publications.publication.photo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_attach_photo.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.onClickDebounce
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * Grid of the device's photos: the checked ones, or one taken by the camera, are returned as paths.
 */
class AttachPhotoActivity : BaseActivity(), AttachPhotoPresenter.View {

    private val adapter = DelegationAdapter()
    private lateinit var delegate: AttachPhotoDelegate
    private lateinit var presenter: AttachPhotoPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attach_photo)
        title = getString(R.string.label_attach_images)

        // The lambda gets the number of checked photos. Zero disables the button, and the count is
        // formatted into its label: 2 gives the attach text with 2.
        delegate = AttachPhotoDelegate(this, COLUMNS, adapter) { count ->
            btnAttach.isEnabled = count > 0
            btnAttach.text = getString(R.string.attach_photo_attach, count)
        }
        adapter.delegatesManager.addDelegate(delegate)
        rvPhotos.layoutManager = GridLayoutManager(this, COLUMNS)
        rvPhotos.adapter = adapter
        // Gives the button its zero-count label at start; after that the delegate's callback keeps
        // the label current.
        btnAttach.text = getString(R.string.attach_photo_attach, 0)

        btnCamera.onClickDebounce { presenter.makePhotoByCamera() }
        btnAttach.onClickDebounce { finishWith(delegate.selectedPhotos) }

        Amplitude.getInstance().logEvent("Opened AttachPhoto")
        // The camera listener above reads presenter only when clicked, so presenter can be
        // assigned here, after the listener is set. loadPhotosOnDevice must come after this
        // assignment.
        presenter = AttachPhotoPresenter(
                this,
                Injection.provideMakePhotoByCamera(this),
                Injection.provideLoadPhotosFromGallery(this),
                Injection.uiScheduler
        )
        presenter.loadPhotosOnDevice()
    }

    override fun onPhotosLoaded(paths: List<String>) {
        adapter.addAll(paths)
    }

    /**
     * A photo from the camera is returned at once, on its own.
     */
    override fun onPhotoPicked(path: String?) {
        // A null path leaves the screen open and returns nothing.
        path?.let { finishWith(listOf(it)) }
    }

    private fun finishWith(paths: List<String>) {
        // The list is copied into an ArrayList because putStringArrayListExtra takes one.
        // EXTRA_PATHS is the key that unpackImagesPath reads.
        setResult(Activity.RESULT_OK, Intent().putStringArrayListExtra(EXTRA_PATHS, ArrayList(paths)))
        finish()
    }

    override fun onDeniedPermission(message: String) {
        toast(message)
    }

    override fun onNeverAskedAgainPermission(message: String) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(this)
                }
                .show()
    }

    override fun showError(message: String?) {
        message?.let { toast(it) }
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    companion object {
        private const val COLUMNS = 3
        private const val EXTRA_PATHS = "extra.IMAGES_PATH"

        fun getIntent(context: Context) = Intent(context, AttachPhotoActivity::class.java)

        /**
         * Photos for a comment are picked on the same screen.
         */
        fun postComment(context: Context) = getIntent(context)

        /**
         * Null when the screen returned no paths.
         */
        fun unpackImagesPath(data: Intent?): ArrayList<String>? = data?.getStringArrayListExtra(EXTRA_PATHS)
    }
}
