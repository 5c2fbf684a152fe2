/*
 * Screen that writes, edits or reposts a post. onCreate picks one of three presenters from the
 * intent extras, wires the lists and listeners, and then starts the presenter. The activity
 * implements the presenter's View and passes picker, permission and dialog results back to it.
 * Picked photos and videos live in mediaUris and are shown as one collage item; picked files live
 * in adapterFiles. getAttachments merges the two. Almost every change ends in
 * updatePostButtonState, which decides whether posting is allowed from the current mode and
 * inputs.
 */
package ru.brivavia.main.post

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_edit_post.*

import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import java.io.File

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.post.delegates.TopMenuDelegate
import ru.brivavia.main.post.delegates.TopMenuEnum
import ru.brivavia.main.post.delegates.TopMenuItem
import ru.brivavia.main.post.delegates.TopMenuItems
import ru.brivavia.profile.user.badge.GiveThanksRewardsDelegate
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.FileAttachmentDelegate
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PostTitleBindHelper
import ru.brivavia.publications.images.ContentType
import ru.brivavia.publications.images.EightImagesAttachmentDelegate
import ru.brivavia.publications.images.FiveImagesAttachmentDelegate
import ru.brivavia.publications.images.FourImagesAttachmentDelegate
import ru.brivavia.publications.images.NineImagesAttachmentDelegate
import ru.brivavia.publications.images.OneImageAttachmentDelegate
import ru.brivavia.publications.images.SevenImagesAttachmentDelegate
import ru.brivavia.publications.images.SimpleImageBinder
import ru.brivavia.publications.images.SixImagesAttachmentDelegate
import ru.brivavia.publications.images.TenImagesAttachmentDelegate
import ru.brivavia.publications.images.ThreeImagesAttachmentDelegate
import ru.brivavia.publications.images.TwoImagesAttachmentDelegate
import ru.brivavia.publications.images.UriImageUriExtractor
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.publications.publication.user.PickUserActivity
import ru.brivavia.rewards.RewardForSend
import ru.team.R

/**
 * Composer of a post: creates one (optionally in a group, with content shared from another app), an
 * award post, a repost of a post into a group, or edits a post or announcement. The mode follows the
 * intent built by the companion.
 */
@RuntimePermissions
class EditPostActivity : BaseActivity(), LoadState, AbsEditPostPresenter.View {

    /**
     * Required by LoadState. It must be set before any switchTo call; onCreate calls
     * initCrossFadeAnimator and addLoadAndErrorViews before its first switchToLoad.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgRoot

    /**
     * Assigned in onCreate after the listeners are attached; none of those listeners can fire
     * before then, because onCreate runs to the end first.
     */
    lateinit var presenter: AbsEditPostPresenter
    /**
     * Holds selectedBadgeId, the only record of the chosen badge; onBadgeClick and
     * updatePostButtonState both read it, and a value above 0 counts as chosen.
     */
    internal lateinit var delegateBadges: GiveThanksRewardsDelegate

    private val adapterTopMenu = DelegationAdapter()
    private val adapterBadges = DelegationAdapter()
    private val adapterImages = DelegationAdapter()
    private val adapterFiles = DelegationAdapter()
    /**
     * Kept in picking order; the index of a uri here is the position that askRemoveMedia receives
     * from the collage.
     */
    private val mediaUris = arrayListOf<Uri>()
    private val uriExtractor = UriImageUriExtractor()
    private val postTitleBindHelper = PostTitleBindHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_post)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this)
        initRecyclerViews()
        setListeners()

        // Logs an analytics event each time the screen is created, including after recreation.
        Amplitude.getInstance().logEvent("Opened EditPost")
        // The order matters: an intent with both a post id and a shared post id is treated as an
        // edit. sharePost adds no EXTRA_POST_ID, so its intents reach the share branch.
        presenter = when {
            intent.hasExtra(EXTRA_POST_ID) -> createEditPresenter()
            intent.hasExtra(EXTRA_SHARED_POST_ID) -> createSharePresenter()
            else -> createCreatePresenter()
        }
        // Only create mode starts in the POST screen mode and handles shared content.
        if (presenter is CreatePostPresenter) {
            presenter.changeScreenMode(TopMenuItems.POST)
            // Without a group the title is the label of the topic feed the post was started from.
            intent.getStringExtra(EXTRA_TITLE)?.let {
                // With a group id the title is the group's name shown in tvGroup; without one it
                // becomes a hashtag in the text.
                if (intent.hasExtra(EXTRA_GROUP_ID)) tvGroup.text = it else presenter.addHashTag(it)
            }
            // The runtime permission check runs only when the intent carries shared content; a
            // plain new post calls setupSharing directly, without asking for permissions.
            if (SHARING_EXTRAS.any { intent.hasExtra(it) }) setupSharingWithPermissionCheck() else setupSharing()
        } else {
            // Edit and repost modes never take new media.
            vgMedia.visibility = View.GONE
        }
        // Shows the loading state before the presenter starts.
        switchToLoad(false)
        presenter.start()
    }

    private fun createCreatePresenter(): AbsEditPostPresenter {
        title = getString(R.string.label_new_post)
        // The -1 default is never used, because hasExtra is checked first; a missing extra gives
        // null, meaning no group.
        val groupId = if (intent.hasExtra(EXTRA_GROUP_ID)) intent.getLongExtra(EXTRA_GROUP_ID, -1) else null
        // Choosing a group is possible only in create mode; REQUEST_GROUP results rely on this
        // when they cast the presenter.
        tvGroup.setOnClickListener(GroupChoiceClickListener(DEFAULT_DELAY_MS, this))
        return CreatePostPresenter(this, Injection.uiScheduler,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideMakeVideoByCamera(this),
                Injection.providePickVideosFromGallery(this),
                Injection.providePickFileFromSystem(this),
                Injection.provideHandleFileFromSharing(this),
                Injection.provideHandlePhotosFromSharing(this),
                Injection.provideCompressVideosFromSharing(this),
                Injection.provideGetRewardsForSend(),
                Injection.provideCreateBadgePublicationUseCase(),
                Injection.provideCreatePublicationUseCase(),
                Injection.provideUploadFiles(this),
                Injection.provideAuthDataSource(this)
        ).apply {
            // These sharing fields are set before onCreate reaches setupSharing and
            // presenter.start; each one is null when its extra is absent.
            setGroupId(groupId)
            textPlainContent = intent.getStringExtra(EXTRA_TEXT)
            imageContent = intent.getParcelableExtra(EXTRA_IMAGE)
            multipleImageContent = intent.getParcelableArrayListExtra(EXTRA_IMAGES)
            videoContent = intent.getParcelableExtra(EXTRA_VIDEO)
            multipleVideoContent = intent.getParcelableArrayListExtra(EXTRA_VIDEOS)
            documentContent = intent.getParcelableExtra(EXTRA_DOCUMENT)
            multipleDocumentContent = intent.getParcelableArrayListExtra(EXTRA_DOCUMENTS)
        }
    }

    private fun createEditPresenter(): AbsEditPostPresenter {
        title = getString(R.string.label_edit)
        // An edited post keeps its group, so the group label is hidden.
        tvGroup.visibility = View.GONE
        // The -1 default cannot apply, because this branch is chosen only when EXTRA_POST_ID is
        // present.
        return EditPostPresenter(this, Injection.uiScheduler,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideMakeVideoByCamera(this),
                Injection.providePickVideosFromGallery(this),
                Injection.providePickFileFromSystem(this),
                Injection.provideHandleFileFromSharing(this),
                Injection.provideHandlePhotosFromSharing(this),
                Injection.provideCompressVideosFromSharing(this),
                Injection.provideGetPostWithPlainText(),
                Injection.provideEditPublication(),
                Injection.provideEditAnnouncement(),
                Injection.provideSaveEditedPost(this),
                Injection.provideAuthDataSource(this)
        ).apply { setPostId(intent.getLongExtra(EXTRA_POST_ID, -1)) }
    }

    private fun createSharePresenter(): AbsEditPostPresenter {
        title = getString(R.string.label_share)
        // Shows the target group's title; unlike create mode there is no click listener, so the
        // group cannot be changed here.
        tvGroup.text = intent.getStringExtra(EXTRA_TITLE)
        return SharePostPresenter(this, Injection.uiScheduler,
                Injection.provideMakePhotoByCamera(this),
                Injection.providePickPhotosFromGallery(this),
                Injection.provideMakeVideoByCamera(this),
                Injection.providePickVideosFromGallery(this),
                Injection.providePickFileFromSystem(this),
                Injection.provideHandleFileFromSharing(this),
                Injection.provideHandlePhotosFromSharing(this),
                Injection.provideCompressVideosFromSharing(this),
                Injection.provideCreateRepostPublication(),
                Injection.provideGetPostWithPlainText(),
                Injection.provideAuthDataSource(this)
        ).apply {
            // The shared post id is always present here, since onCreate chose this branch by its
            // presence.
            sharedPostId = intent.getLongExtra(EXTRA_SHARED_POST_ID, -1)
            // sharePost always puts a group id through createPost, so -1 appears only for an
            // intent built some other way.
            groupId = intent.getLongExtra(EXTRA_GROUP_ID, -1)
        }
    }

    private fun initRecyclerViews() {
        // NO_POSITION guards a click that arrives while the row has no adapter position, which
        // would make getItem fail.
        adapterTopMenu.delegatesManager.addDelegate(TopMenuDelegate(this) { pos ->
            if (pos != RecyclerView.NO_POSITION) presenter.changeScreenMode(adapterTopMenu.getItem(pos) as TopMenuItem)
        })
        rvTopMenu.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvTopMenu.adapter = adapterTopMenu

        // The delegate and onBadgeClick share the selection state through selectedBadgeId.
        delegateBadges = GiveThanksRewardsDelegate(this, ::onBadgeClick)
        adapterBadges.delegatesManager.addDelegate(delegateBadges)
        rvAwards.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvAwards.adapter = adapterBadges

        // One binder and one uri extractor are shared by all ten collage delegates.
        val binder = SimpleImageBinder()
        // The uri list is ignored; only the index reaches askRemoveMedia.
        val onImageClick = { _: List<Uri>, pos: Int -> askRemoveMedia(pos) }
        // Ten delegates, one for each collage size from one to ten images, render the single
        // collage item that showMedia adds.
        adapterImages.delegatesManager
                .addDelegate(OneImageAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(TwoImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(ThreeImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(FourImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(FiveImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(SixImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(SevenImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(EightImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(NineImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
                .addDelegate(TenImagesAttachmentDelegate(this, binder, uriExtractor, onImageClick))
        rvImages.layoutManager = LinearLayoutManager(this)
        rvImages.adapter = adapterImages

        // The removal callback drops the file at pos and rechecks the post button, because the
        // attachments have changed.
        adapterFiles.delegatesManager.addDelegate(FileAttachmentDelegate(this, {}, true) { pos ->
            adapterFiles.remove(pos)
            updatePostButtonState()
        })
        rvFiles.layoutManager = LinearLayoutManager(this)
        rvFiles.adapter = adapterFiles
    }

    private fun setListeners() {
        // Each listener gets DEFAULT_DELAY_MS and this activity.
        btnPost.setOnClickListener(PostButtonClickListener(DEFAULT_DELAY_MS, this))
        ivPhoto.setOnClickListener(PhotoPickerClickListener(DEFAULT_DELAY_MS, this))
        ivVideo.setOnClickListener(VideoPickerClickListener(DEFAULT_DELAY_MS, this))
        ivFile.setOnClickListener(PickFileClickListener(DEFAULT_DELAY_MS, this))
        ivUser.setOnClickListener(SetupPickUserClickListener(DEFAULT_DELAY_MS, this))
        ivHashTag.setOnClickListener(SetupPickTopicClickListener(DEFAULT_DELAY_MS, this))
        tvAwardingUser.setOnClickListener(InitRecyclerViewClickListener(DEFAULT_DELAY_MS, this))
        // All three text fields use the same watcher type, so typing in any of them rechecks the
        // post button.
        etText.textChangedListener(PostButtonTextWatcher(this))
        etTitle.textChangedListener(PostButtonTextWatcher(this))
        etTextAward.textChangedListener(PostButtonTextWatcher(this))
    }

    /**
     * Runs once the permissions are granted: shows the video picker if the user may upload videos and
     * then takes in the content shared from another app.
     */
    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE)
    fun setupSharing() {
        presenter.checkIfVideoAvailable { presenter.checkSharingContents() }
    }

    /**
     * Passes the result to the PermissionsDispatcher helper for this class, which calls
     * setupSharing once the requested permissions are granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * In award mode the button needs non-blank award text, a chosen user and a badge id above 0.
     * For example, "Thanks" with a user but badge 0 leaves the button disabled. Every other mode
     * leaves the decision to presenter.isDataFilled with the body and the title.
     */
    fun updatePostButtonState() {
        btnPost.isEnabled = when (presenter.currentScreenType) {
            TopMenuEnum.AWARD -> etTextAward.text.isNotBlank() && presenter.awardingUser != null &&
                    delegateBadges.selectedBadgeId > 0
            else -> presenter.isDataFilled(etText.text.toString(), etTitle.text.toString())
        }
    }

    /**
     * The picked photos and videos, then the picked files.
     */
    fun getAttachments(): List<Uri> =
            mediaUris + adapterFiles.items.map { Uri.fromFile((it as Attachment).chosenFile as File) }

    /**
     * The index of the tapped item follows the array order: 0 is the camera and anything else is
     * the gallery.
     */
    fun showPickerPhotoDialog() {
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.photo_picker_make_photo), getString(R.string.photo_picker_from_gallery))) { _, which ->
                    if (which == 0) presenter.makePhotoByCamera() else presenter.pickPhotoFromGallery()
                }
                .show()
    }

    /**
     * Same layout as the photo dialog: 0 records video with the camera, and anything else picks
     * from the gallery.
     */
    fun showPickerVideoDialog() {
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.edit_post_make_video), getString(R.string.photo_picker_from_gallery))) { _, which ->
                    if (which == 0) presenter.makeVideoByCamera() else presenter.pickVideoFromGallery()
                }
                .show()
    }

    /**
     * Picking goes through the presenter; the result comes back through onFilePicked.
     */
    fun pickFile() = presenter.pickFileFromSystem()

    /**
     * pos is used as an index into mediaUris; the collage is then rebuilt from the list that
     * remains.
     */
    private fun askRemoveMedia(pos: Int) {
        AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.photo_picker_remove))) { _, _ ->
                    mediaUris.removeAt(pos)
                    showMedia()
                }
                .show()
    }

    /**
     * The collage is one adapter item holding every picked uri.
     */
    private fun showMedia() {
        // Recomputed from all remaining uris, so removing the last video clears the flag.
        presenter.isVideoChosen = mediaUris.any { uriExtractor.getContentType(it) == ContentType.VIDEO }
        // The adapter is cleared and given a copy of the list, so later changes to mediaUris do
        // not touch the item already shown; an empty list leaves the adapter empty.
        adapterImages.clear()
        if (mediaUris.isNotEmpty()) adapterImages.add(ArrayList(mediaUris))
        updatePostButtonState()
    }

    private fun onBadgeClick(position: Int) {
        // The old index is found before the selection changes. It is -1 when no badge was chosen
        // yet, and then only the new row is redrawn.
        val oldPosition = adapterBadges.items.indexOfFirst { it is RewardForSend && it.id == delegateBadges.selectedBadgeId }
        delegateBadges.selectedBadgeId = (adapterBadges.getItem(position) as RewardForSend).id
        if (oldPosition >= 0) adapterBadges.notifyItemChanged(oldPosition)
        adapterBadges.notifyItemChanged(position)
        updatePostButtonState()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed pickers change nothing.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // The picked topic label goes into the text as a hashtag through the presenter.
            REQUEST_PICK_TOPIC -> PickTopicActivity.unpackLabel(data)?.let { presenter.addHashTag(it) }
            REQUEST_PICK_USER -> PickUserActivity.unpackUser(data)?.let {
                // In award mode the picked user becomes the award's recipient; otherwise a link to
                // the user's mainAlias goes into the text.
                if (presenter.currentScreenType == TopMenuEnum.AWARD) presenter.setAwarding(it)
                else presenter.addUserLink(it.mainAlias)
            }
            REQUEST_GROUP -> data?.let {
                (presenter as CreatePostPresenter).setGroupId(it.getLongExtra(EXTRA_GROUP_ID, -1))
                tvGroup.text = it.getStringExtra(EXTRA_GROUP_NAME)
            }
        }
    }

    override fun showMessage(text: Int) {
        toast(text)
    }

    override fun showVideoAlertDialog(postId: Long?) {
        // The loading state is hidden first. The dialog cannot be cancelled, so OK, which calls
        // onPosted, is the only way to close it.
        showContent()
        AlertDialog.Builder(this)
                .setMessage(R.string.edit_post_video_processing)
                .setPositiveButton(android.R.string.ok) { _, _ -> onPosted(postId) }
                .setCancelable(false)
                .show()
    }

    override fun onMediaPicked(imagePath: Uri) {
        // Each call rebuilds the whole collage through showMedia.
        mediaUris.add(imagePath)
        showMedia()
    }

    override fun onFilePicked(attachment: Attachment) {
        // Files are kept apart from the photo and video collage; getAttachments lists them after
        // the media.
        adapterFiles.add(attachment)
        updatePostButtonState()
    }

    override fun showError(message: String?) {
        // The message goes into the shared error view; reloadAction is the retry path out of it.
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showLoading() {
        switchToLoad()
    }

    override fun showContent() {
        switchToMain()
    }

    override fun reloadAction() {
        // The loading state is shown before the presenter retries, so the error view does not stay
        // on screen.
        switchToLoad()
        presenter.reloadAction()
    }

    override fun onPosted(postId: Long?) {
        // The post id goes into the result only when the presenter knows it; unpackPostId returns
        // null otherwise.
        setResult(Activity.RESULT_OK, Intent().apply { postId?.let { putExtra(EXTRA_POST_ID, it) } })
        finish()
    }

    override fun fillPostData(text: String?, editTitle: Boolean, title: String?, imageUris: List<Uri>?) {
        etText.setText(text)
        // The title field shows only when the presenter allows editing the title.
        etTitle.visibility = if (editTitle) View.VISIBLE else View.GONE
        etTitle.setText(title)
        // Each existing uri goes through onMediaPicked, so the collage is rebuilt once per uri.
        imageUris?.forEach { onMediaPicked(it) }
        updatePostButtonState()
    }

    override fun fillRepostData(text: String?, title: String?, fullName: String?, photoUrl: String?, createdAt: String,
                                postedIntoGroupTitle: Spanned?, attachedBadgeTitle: Spanned?) {
        // The repost shows a read-only preview of the original post; the optional lines hide
        // themselves through showText.
        vgRepost.visibility = View.VISIBLE
        ImageLoader.loadAsCircular(ivRepostAvatar, photoUrl, R.drawable.im_profile_placeholder)
        tvRepostName.text = fullName
        tvRepostDate.text = createdAt
        tvRepostIntoGroup.showText(postedIntoGroupTitle)
        tvRepostBadge.showText(attachedBadgeTitle)
        tvRepostTitle.showText(title)
        tvRepostText.text = text
        updatePostButtonState()
    }

    private fun TextView.showText(value: CharSequence?) {
        // A null or blank value hides the view, so a post without a group, badge or title leaves
        // no empty line.
        visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
        text = value
    }

    override fun onRewardsLoaded(it: List<RewardForSend>) {
        // Swaps in the new rewards; the current choice stays in delegateBadges.selectedBadgeId.
        adapterBadges.replaceAll(it)
    }

    override fun changeScreenToPost() {
        vgPost.visibility = View.VISIBLE
        vgAward.visibility = View.GONE
        // Media buttons appear only in create mode, matching onCreate hiding vgMedia for the other
        // presenters.
        vgMedia.visibility = if (presenter is CreatePostPresenter) View.VISIBLE else View.GONE
        ivUser.visibility = View.VISIBLE
        updatePostButtonState()
    }

    override fun changeScreenToAward() {
        vgPost.visibility = View.GONE
        vgAward.visibility = View.VISIBLE
        // Award mode hides media and the user-mention button; the recipient is picked through
        // tvAwardingUser instead.
        vgMedia.visibility = View.GONE
        ivUser.visibility = View.GONE
        updatePostButtonState()
    }

    override fun resetTopMenu(items: List<TopMenuItem>) {
        // Replaces the mode tabs with the list the presenter sends.
        adapterTopMenu.replaceAll(items)
    }

    override fun onNeverAskedAgainPermission(message: String) {
        // Used when the permission can no longer be requested from inside the app; the button
        // opens the app's system settings.
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(this)
                }
                .show()
    }

    override fun onDeniedPermission(message: String) {
        // A plain denial only shows the message; the user can try again later.
        toast(message)
    }

    override fun hideMenu() {
        // The mode switcher is hidden entirely; the screen stays in its current mode.
        rvTopMenu.visibility = View.GONE
    }

    override fun setAwardingUser(text: String) {
        // The post button is rechecked, because the award needs a recipient.
        tvAwardingUser.text = text
        updatePostButtonState()
    }

    override fun addPostText(text: String) {
        (if (presenter.currentScreenType == TopMenuEnum.AWARD) etTextAward else etText).append(text)
    }

    override fun getBadgeTitle(assignedTo: List<Post.UserShortInfo>): SpannableStringBuilder =
            postTitleBindHelper.getBadgeTitle(this, assignedTo) ?: SpannableStringBuilder()

    /**
     * The helper builds the "posted into group" line shown in the repost preview.
     */
    override fun getIntoGroupTitle(title: String): Spanned = postTitleBindHelper.getIntoGroupTitle(this, title)

    override fun showVideoButton(isAvailable: Boolean?) {
        // A null answer counts as not available and hides the video button.
        ivVideo.visibility = if (isAvailable == true) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity tears down.
        presenter.stop()
        super.onDestroy()
    }

    companion object {
        /**
         * Codes for results handled in onActivityResult; each must stay distinct.
         */
        private const val REQUEST_PICK_TOPIC = 100
        private const val REQUEST_PICK_USER = 200
        private const val REQUEST_GROUP = 400

        /**
         * Its presence selects edit mode; it is also the result key that unpackPostId reads.
         */
        private const val EXTRA_POST_ID = "extra.POST_ID"
        /**
         * Its presence selects repost mode, unless EXTRA_POST_ID is also present.
         */
        private const val EXTRA_SHARED_POST_ID = "extra.SHARED_POST_ID"
        /** Also the keys of GroupListActivity's result. */
        private const val EXTRA_GROUP_ID = "extra.GROUP_ID"
        /**
         * Read only from the result of the group picker.
         */
        private const val EXTRA_GROUP_NAME = "extra.GROUP_NAME"
        /**
         * Holds the group name in group and repost intents and the topic label otherwise.
         */
        private const val EXTRA_TITLE = "extra.TITLE"
        private const val EXTRA_TEXT = "extra.SHARING_TEXT"
        private const val EXTRA_IMAGE = "extra.SHARING_IMAGE"
        private const val EXTRA_IMAGES = "extra.SHARING_IMAGES"
        private const val EXTRA_VIDEO = "extra.SHARING_VIDEO"
        private const val EXTRA_VIDEOS = "extra.SHARING_VIDEOS"
        private const val EXTRA_DOCUMENT = "extra.SHARING_DOCUMENT"
        private const val EXTRA_DOCUMENTS = "extra.SHARING_DOCUMENTS"
        /**
         * If any of these keys is in the intent, create mode goes through the permission check
         * first.
         */
        private val SHARING_EXTRAS = listOf(EXTRA_TEXT, EXTRA_IMAGE, EXTRA_IMAGES, EXTRA_VIDEO, EXTRA_VIDEOS,
                EXTRA_DOCUMENT, EXTRA_DOCUMENTS)

        /**
         * @param title the group's title when [groupId] is given, otherwise a topic label put into the
         * text as a hashtag
         */
        fun createPost(context: Context, groupId: Long? = null, title: String? = null): Intent =
                Intent(context, EditPostActivity::class.java).apply {
                    // Null arguments add no extra, so createPost(context) opens an empty post with
                    // no group.
                    groupId?.let { putExtra(EXTRA_GROUP_ID, it) }
                    title?.let { putExtra(EXTRA_TITLE, it) }
                }

        /**
         * Carries only the post id, which selects edit mode.
         */
        fun editPost(context: Context, postId: Long): Intent =
                Intent(context, EditPostActivity::class.java).putExtra(EXTRA_POST_ID, postId)

        /**
         * Adds the shared post id to a group intent, which selects repost mode.
         */
        fun sharePost(context: Context, postId: Long, groupId: Long, groupTitle: String?): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_SHARED_POST_ID, postId)

        /**
         * This helper and the sharing helpers below open create mode in the given group with one
         * kind of shared content, which triggers the permission path.
         */
        fun shareText(context: Context, groupId: Long, groupTitle: String?, content: String): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_TEXT, content)

        fun shareImage(context: Context, groupId: Long, groupTitle: String?, content: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_IMAGE, content)

        fun shareImages(context: Context, groupId: Long, groupTitle: String?, content: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_IMAGES, content)

        fun shareVideo(context: Context, groupId: Long, groupTitle: String?, content: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_VIDEO, content)

        fun shareVideos(context: Context, groupId: Long, groupTitle: String?, content: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_VIDEOS, content)

        fun shareDocument(context: Context, groupId: Long, groupTitle: String?, content: Parcelable): Intent =
                createPost(context, groupId, groupTitle).putExtra(EXTRA_DOCUMENT, content)

        fun shareDocuments(context: Context, groupId: Long, groupTitle: String?, content: ArrayList<Parcelable>): Intent =
                createPost(context, groupId, groupTitle).putParcelableArrayListExtra(EXTRA_DOCUMENTS, content)

        /**
         * Id of the created or edited post, or null when the composer returned none.
         */
        fun unpackPostId(data: Intent?): Long? =
                data?.takeIf { it.hasExtra(EXTRA_POST_ID) }?.getLongExtra(EXTRA_POST_ID, -1)
    }
}
