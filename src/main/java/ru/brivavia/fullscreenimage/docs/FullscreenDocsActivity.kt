/*
 * Shows a swipeable fullscreen pager of document images passed in the launch intent, and asks
 * FullscreenDocsPresenter for more when the user swipes past the last image. The activity is the
 * presenter's View. It forwards share, download, load and reload requests to the presenter. The
 * presenter answers through showMoreImages, shareImage, showError and the loading-dialog methods.
 * Load, error and main screens are switched through the LoadState setup done in onCreate. On back
 * press it returns whether docs were loaded, the next load-more URL and the end-of-data flag,
 * which callers read with the companion's unpack helpers.
 */
package ru.brivavia.fullscreenimage.docs

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.amplitude.api.Amplitude
import java.io.File
import kotlinx.android.synthetic.main.activity_fullscreen_docs.*
import org.jetbrains.anko.textColor
import org.jetbrains.anko.toast
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import ru.brivavia.base.BaseActivity
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.base.utils.SharingUtils
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.internal.di.Injection
import ru.team.R

/**
 * PermissionsDispatcher generates downloadFileWithPermissionCheck and the two-argument
 * onRequestPermissionsResult used below from the annotated storage-permission methods.
 */
@RuntimePermissions
class FullscreenDocsActivity : BaseActivity(), FullscreenDocsPresenter.View, LoadState, FullscreenDocsAdapter.ClickListener {

    /**
     * The view that the LoadState cross-fade treats as the main content.
     */
    override val mainView: View
        get() = vLoadState
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * Must be assigned by the setup calls at the start of onCreate before its text colour is set
     * there.
     */
    override lateinit var tvErrorMessage: TextView

    private lateinit var imageAdapter: FullscreenDocsAdapter
    private lateinit var presenter: FullscreenDocsPresenter
    /**
     * True while the toolbar and top scrim are shown; onPhotoClick flips it on each tap.
     */
    private var isVisibleViews = true
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenuVisibility uses safe calls and does
     * nothing before the menu exists.
     */
    private var actionShare: MenuItem? = null
    private var actionDownload: MenuItem? = null
    /**
     * Read once on first access; a missing extra gives 0.
     */
    private val startPosition: Int by lazy { intent.getIntExtra(EXTRA_START_POS, DEFAULT_START_POSITION) }
    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog.
     */
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_docs)
        // Both setup calls must run before tvErrorMessage is touched on the next lines.
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        tvErrorMessage.textColor = ContextCompat.getColor(this, R.color.light_text_primary)

        // Drawable alpha runs 0..255, so 180 leaves the top scrim partly transparent.
        scrimTop.background.alpha = SCRIM_TOP_ALPHA

        imageAdapter = FullscreenDocsAdapter(intent.getParcelableArrayListExtra(EXTRA_PHOTOS), this)
        vpImages.adapter = imageAdapter
        setListeners()
        // The pager already starts at page 0, so it is only moved for other start positions.
        if (startPosition != DEFAULT_START_POSITION) {
            vpImages.currentItem = startPosition
        }
        displayImageInfo(startPosition)

        // Null when the extra is absent; createIntent only writes it for a non-null URL.
        val startLoadMoreUrl = if (intent.hasExtra(EXTRA_LOAD_MORE_URL)) intent.getStringExtra(EXTRA_LOAD_MORE_URL) else null
        Amplitude.getInstance().logEvent("Opened FullscreedDocs")
        presenter = FullscreenDocsPresenter(this, Injection.provideGetDocs(this), Injection.provideDownloadFile(this),
                Injection.provideSaveLoadedDocsInFullscreen(this), startLoadMoreUrl, Injection.uiScheduler,
                Injection.rxSchedulers)
        presenter.start()
    }

    private fun setListeners() {
        vpImages.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // With 10 images, positions 0..9 are images and position 10 is the trailing load page.
            // There is no image there, so the title is cleared and share and download are hidden.
            // The position is passed to the presenter so the result can be matched to the page.
            override fun onPageSelected(position: Int) {
                // The page after the last image triggers loading of the next batch
                if (position == imageAdapter.imagesCount) {
                    supportActionBar?.title = null
                    switchToLoad()
                    presenter.loadDocs(position)
                    updateMenuVisibility(isVisible = false)
                } else {
                    updateMenuVisibility(isVisible = true)
                    displayImageInfo(position)
                }
            }
        })
    }

    /**
     * For the trailing load page the position equals imagesCount, so the title becomes null
     * instead of indexing past the list.
     */
    private fun displayImageInfo(position: Int) {
        switchToMain()
        supportActionBar?.title = if (position < imageAdapter.imagesCount) imageAdapter.photos[position].fileName else null
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_fullscreen_docs, menu)
        actionShare = menu.findItem(R.id.action_share)
        actionDownload = menu.findItem(R.id.action_download)
        return true
    }

    private fun updateMenuVisibility(isVisible: Boolean) {
        actionShare?.isVisible = isVisible
        actionDownload?.isVisible = isVisible
    }

    /**
     * Share and download are hidden on the trailing load page, so through the menu this is only
     * reached on image pages.
     */
    private fun getCurrentFullscreenData(): FullscreenData =
            imageAdapter.photos[vpImages.currentItem]

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                presenter.shareImage(this, getCurrentFullscreenData())
                true
            }
            R.id.action_download -> {
                this.downloadFileWithPermissionCheck()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The authority must match a FileProvider declared in the manifest under "<package>.provider",
     * or getUriForFile throws.
     */
    override fun shareImage(file: File) {
        SharingUtils.sharingTextAndImage(this, "",
                FileProvider.getUriForFile(this, "$packageName.provider", file))
    }

    /**
     * Passes whether more data remains to the adapter. If the user still sits on the page that
     * triggered the load, that position now holds the first new image. For example, 10 old images
     * plus 5 new ones put image 11 at position 10, so its title is shown.
     */
    override fun showMoreImages(images: List<FullscreenData>, isNoMoreData: Boolean, adapterPosition: Int) {
        imageAdapter.addAll(images, !isNoMoreData)
        if (vpImages.currentItem == adapterPosition) {
            displayImageInfo(adapterPosition)
        }
        switchToMain()
    }

    /**
     * A null message leaves the error text empty.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * Stops the presenter before the activity is torn down.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Retry from the error screen: shows the loader and asks the presenter to load again.
     */
    override fun reloadAction() {
        switchToLoad()
        presenter.reloadDocs()
    }

    /**
     * The toolbar is nullable, so the safe call skips it when absent, while the scrim is always
     * toggled.
     */
    override fun onPhotoClick() {
        Amplitude.getInstance().logEvent("FullscreenDocs: clicked on photo")
        val visibility = if (isVisibleViews) View.GONE else View.VISIBLE
        toolbar?.visibility = visibility
        scrimTop.visibility = visibility
        isVisibleViews = !isVisibleViews
    }

    override fun showLoadingDialog() {
        // Indeterminate and not cancelable, so the user cannot close it; only dismissLoadingDialog
        // removes it.
        progressDialog = ProgressDialog.show(this,
                null,
                getString(ru.brivavia.R.string.data_loading_message),
                true,
                false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * The result is set before super.onBackPressed finishes the activity, so the caller receives
     * it.
     */
    override fun onBackPressed() {
        val data = Intent()
        data.putExtra(EXTRA_OUT_HAS_LOADED_DOCS, presenter.hasLoadedDocs())
        data.putExtra(EXTRA_OUT_LOAD_MORE_URL, presenter.loadMoreUrl)
        data.putExtra(EXTRA_OUT_IS_NO_MORE_DATA, presenter.isNoMoreData)
        setResult(Activity.RESULT_OK, data)
        super.onBackPressed()
    }

    /**
     * Called by the generated wrapper only once write-storage permission is granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadFile() {
        Amplitude.getInstance().logEvent("FullscreenDocs: clicked on download")
        val fullscreenData = getCurrentFullscreenData()
        // Falls back to the image URI as the display and file name when there is no file name.
        val fileName = fullscreenData.fileName ?: fullscreenData.imageUri
        toast(getString(R.string.file_download_added_queue, fileName))
        presenter.downloadImage(fullscreenData.imageUri, fileName)
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDeniedForDownloadFile() {
        toast(R.string.publications_alert_permission_explanation_storage)
    }

    /**
     * After "never ask again" the system no longer prompts, so the dialog offers to open the app's
     * settings instead.
     */
    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverForFileRead() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.publications_alert_permission_explanation_storage))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings),
                        { _, _ -> ContextUtils.openAppSettings(this) })
                .setCancelable(true)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant result to the generated dispatcher. Without this, downloadFile would not
        // run after the user grants permission.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    companion object {

        private const val EXTRA_PHOTOS = "ru.team.extra.PHOTOS"
        private const val EXTRA_START_POS = "ru.team.extra.START_POS"
        private const val EXTRA_LOAD_MORE_URL = "ru.team.extra.EXTRA_LOAD_MORE_URL"
        private const val EXTRA_OUT_HAS_LOADED_DOCS = "ru.team.extra.OUT_HAS_LOADED_DOCS"
        private const val EXTRA_OUT_LOAD_MORE_URL = "ru.team.extra.OUT_LOAD_MORE_URL"
        private const val EXTRA_OUT_IS_NO_MORE_DATA = "ru.team.extra.OUT_IS_NO_MORE_DATA"

        /**
         * Also the default start position in createIntent, which is why onCreate treats 0 as "no
         * jump needed".
         */
        private const val DEFAULT_START_POSITION = 0
        private const val SCRIM_TOP_ALPHA = 180

        fun createIntent(context: Context, photos: List<FullscreenData>, startPosition: Int = DEFAULT_START_POSITION,
                         startLoadMoreUrl: String? = null): Intent {
            val intent = Intent(context, FullscreenDocsActivity::class.java)
            // The photos are wrapped in an ArrayList because putParcelableArrayListExtra requires
            // one.
            intent.putParcelableArrayListExtra(EXTRA_PHOTOS, ArrayList(photos))
            intent.putExtra(EXTRA_START_POS, startPosition)
            startLoadMoreUrl?.let {
                intent.putExtra(EXTRA_LOAD_MORE_URL, startLoadMoreUrl)
            }
            return intent
        }

        /**
         * Returns null when there is no result intent, and false when the intent lacks the extra.
         */
        fun unpackNewDocsLoaded(data: Intent?): Boolean? = data?.getBooleanExtra(EXTRA_OUT_HAS_LOADED_DOCS, false)

        /**
         * Null when there is no result intent or the presenter had no load-more URL.
         */
        fun unpackLoadMoreUrl(data: Intent?): String? = data?.getStringExtra(EXTRA_OUT_LOAD_MORE_URL)

        /**
         * Same null and false rules as unpackNewDocsLoaded, read from the end-of-data flag.
         */
        fun unpackIsNoMoreData(data: Intent?): Boolean? = data?.getBooleanExtra(EXTRA_OUT_IS_NO_MORE_DATA, false)
    }
}
