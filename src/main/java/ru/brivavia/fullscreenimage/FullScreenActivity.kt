/*
 * Shows a swipeable full-screen gallery of the FullscreenData images passed in the launching
 * intent. The title shows an "n of m" counter, a tap hides the toolbar, and the menu offers either
 * sharing or removal of the current image. Sharing loads the image as a bitmap through ImageLoader
 * and hands it to the presenter to turn into a file. onFileFromBitmapCreated then shares that file
 * through FileProvider. In removal mode, the edited list is returned as the activity result on
 * back and can be read with unpackPhotos. createIntent builds the matching launch intent.
 */
package ru.brivavia.fullscreenimage

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager

import com.amplitude.api.Amplitude
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition

import java.io.File

import kotlinx.android.synthetic.main.activity_fullscreen.*

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.team.R

class FullScreenActivity : BaseActivity(), ImageAdapter.ClickListener, FullscreenPresenter.View {

    /**
     * Read lazily from the launch intent, so these values are taken on first access rather than at
     * construction.
     */
    private val imageList by lazy { intent.getParcelableArrayListExtra<FullscreenData>(EXTRA_PHOTOS) }

    private val startPosition by lazy { intent.getIntExtra(EXTRA_START_POS, DEFAULT_START_POSITION) }

    /**
     * Chooses the mode: true shows the remove action and returns a result on back, while false
     * shows the share action.
     */
    private val withRemove by lazy { intent.getBooleanExtra(EXTRA_WITH_REMOVE, false) }

    private lateinit var imageAdapter: ImageAdapter
    private lateinit var presenter: FullscreenPresenter
    private var progressDialog: ProgressDialog? = null
    /**
     * Tracks whether the toolbar and scrim are shown; onPhotoClick applies the opposite visibility
     * and then flips this flag.
     */
    private var isVisibleViews = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)

        scrimTop.background.alpha = SCRIM_TOP_ALPHA

        imageAdapter = ImageAdapter(imageList, this)
        vpImages.adapter = imageAdapter
        vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                displayImageInfo(position)
            }
        })
        // Position 0 is already the pager's first page, so only other start positions need to be
        // set.
        if (startPosition != DEFAULT_START_POSITION) {
            vpImages.currentItem = startPosition
        }
        // Sets the title for the start page directly, without waiting for the page listener.
        displayImageInfo(startPosition)

        Amplitude.getInstance().logEvent("Opened Fullscreen")

        presenter = FullscreenPresenter(this, Injection.uiScheduler, Injection.rxSchedulers).apply { start() }
    }

    override fun onPhotoClick() {
        val visibilityValue = if (isVisibleViews) View.GONE else View.VISIBLE
        toolbar?.visibility = visibilityValue
        scrimTop.visibility = visibilityValue
        isVisibleViews = !isVisibleViews
    }

    /**
     * The title shows a 1-based counter only when there is more than one image; for example,
     * position 2 of 5 images gives the arguments 3 and 5. A single image clears the title.
     */
    private fun displayImageInfo(position: Int) {
        supportActionBar?.title = if (imageList.size > 1) {
            getString(R.string.fullscreen_from, position + 1, imageList.size)
        } else null
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_fullscreen, menu)
        menu?.apply {
            // Share and remove are mutually exclusive, chosen by withRemove.
            findItem(R.id.action_share)?.isVisible = !withRemove
            findItem(R.id.action_remove)?.isVisible = withRemove
        }
        return true
    }

    private fun saveImage(image: FullscreenData) {
        showLoadingDialog()
        // On failure the target only closes the loading dialog; on success it passes the bitmap to
        // the presenter to create the file.
        val target = object : SimpleTarget<Bitmap?>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                dismissLoadingDialog()
            }

            override fun onResourceReady(image: Bitmap, transition: Transition<in Bitmap?>?) {
                presenter.createFileFromBitmap(this@FullScreenActivity, image)
            }

        }

        ImageLoader.loadWithTokenAndInt(this, target, image.imageUri, null)
    }

    override fun onFileFromBitmapCreated(file: File) {
        // The authority must match a FileProvider declared as "<package>.provider", or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", file)
        SharingUtils.sharingTextAndImage(this, "", uri)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_remove -> processImageRemoving()
            R.id.action_share -> {
                // Shares whichever page is currently visible in the pager.
                saveImage(imageList[vpImages.currentItem])
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Removes the current photo. Removing the last remaining photo closes the screen through
     * onBackPressed, which returns the now empty list.
     */
    private fun processImageRemoving(): Boolean {
        val currentPosition = vpImages.currentItem
        imageAdapter.photos.removeAt(vpImages.currentItem)
        if (imageAdapter.photos.isEmpty()) {
            onBackPressed()
            return true
        }
        // Reassigning the adapter makes the pager rebuild its pages from the shortened list.
        vpImages.adapter = imageAdapter
        // The pager stays on the same index, which now holds the next photo, unless the removed
        // photo was the last one. For example, with 3 photos at index 2, the size becomes 2 and
        // the pager moves to index 1.
        val newPosition = when (imageAdapter.photos.size == currentPosition) {
            true -> currentPosition - 1
            false -> currentPosition
        }
        displayImageInfo(newPosition)
        vpImages.currentItem = newPosition
        return true
    }

    override fun showLoadingDialog() {
        // The dialog is indeterminate and not cancelable, so it stays open until
        // dismissLoadingDialog runs.
        progressDialog = ProgressDialog.show(this, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onBackPressed() {
        // Only removal mode returns the list, copied into a new ArrayList for the parcelable
        // extra.
        if (withRemove) {
            val newImages = Intent().apply {
                putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(imageAdapter.photos))
            }
            setResult(Activity.RESULT_OK, newImages)
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    companion object {

        private const val SCRIM_TOP_ALPHA = 180
        private const val DEFAULT_START_POSITION = 0

        private const val EXTRA_PHOTOS = "ru.team.extra.PHOTOS"
        private const val EXTRA_START_POS = "ru.team.extra.START_POS"
        private const val EXTRA_WITH_REMOVE = "ru.team.extra.WITH_REMOVE"

        /**
         * By default the screen opens at the first image in share mode; photos are copied into an
         * ArrayList because the extra requires one.
         */
        fun createIntent(context: Context,
                         photos: List<FullscreenData>,
                         startPosition: Int = DEFAULT_START_POSITION,
                         withRemove: Boolean = false): Intent = Intent(context, FullScreenActivity::class.java).apply {
            putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
            putExtra(EXTRA_START_POS, startPosition)
            putExtra(EXTRA_WITH_REMOVE, withRemove)
        }

        /**
         * Reads the list returned by a removal-mode screen; the result is null when data or the
         * extra is absent.
         */
        fun unpackPhotos(data: Intent?): List<FullscreenData>? {
            return data?.getParcelableArrayListExtra<FullscreenData>(EXTRA_PHOTOS)
        }
    }
}
