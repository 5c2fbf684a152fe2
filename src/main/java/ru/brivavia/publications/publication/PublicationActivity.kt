/*
 * Shows one publication with its comments and lets the user like posts and comments, vote in
 * polls, reply, write comments with attached images or files, edit or delete, and download
 * attachments. It is the view for PublicationPresenter: onCreate builds the lists and the
 * presenter, presenter.start() fetches the data, and the presenter reports back through methods
 * such as onStartDataLoaded, showMoreComments, onMessageSended and changeComment. Row clicks
 * arrive through the two delegate Callback interfaces and are passed to the presenter or open
 * other screens. The main adapter holds the post at index 0, an optional "show previous comments"
 * item after it, and then the comments, and many handlers cast rows by position on that basis.
 * Results from child screens come back through onActivityResult keyed by the companion's request
 * codes, and callers read this screen's own result with unpackIsPostDeleted and unpackPostId.
 */
package ru.brivavia.publications.publication

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.activity_publication.*

import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.textChangedListener
import org.jetbrains.anko.toast

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.base.BaseActivity
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.get
import ru.brivavia.base.extensions.loadVector
import ru.brivavia.base.extensions.onClick
import ru.brivavia.base.extensions.onClickDebounce
import ru.brivavia.base.extensions.setTextWithSelection
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.base.utils.UriUtils
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.post.EditPostActivity
import ru.brivavia.main.profile.reward.RewardInfoActivity
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.AttachmentRouter
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.publication.photo.AttachPhotoActivity
import ru.brivavia.publications.publication.tag.PickTopicActivity
import ru.brivavia.publications.publication.user.PickUserActivity
import ru.brivavia.users.User
import ru.team.R

import timber.log.Timber

@RuntimePermissions
class PublicationActivity : BaseActivity(),
        LoadState,
        PublicationPresenter.View,
        PublicationDelegate.Callback,
        PublicationCommentDelegate.Callback {

    /**
     * Content Uris of files picked for the comment being written; the remove callback in
     * initAttachedRVs casts the items back to Uri.
     */
    private val attachedFilesAdapter = DelegationAdapter()
    /**
     * Image path strings picked for the comment being written; the remove callback casts the items
     * back to String.
     */
    private val attachedPhotosAdapter = DelegationAdapter()
    /**
     * Registered in onStart and unregistered in onStop, so it only receives DownloadManager
     * completions while the screen is started; it just logs the finished download's id, or -1 when
     * the extra is absent.
     */
    private val downloadCompleteReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Timber.i("Download complete: %d", intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1))
        }
    }

    private lateinit var attachmentRouter: AttachmentRouter
    internal lateinit var presenter: PublicationPresenter
    private lateinit var adapter: DelegationAdapter
    /**
     * Kept as fields because onStartDataLoaded and showMoreComments set myUserId and
     * hasMoreComments on them after the list has been built.
     */
    private lateinit var publicationDelegate: PublicationDelegate
    private lateinit var publicationCommentDelegate: PublicationCommentDelegate
    /**
     * Needed by showMoreComments to jump to the end of a newly inserted block of comments.
     */
    private lateinit var linearLayoutManager: LinearLayoutManager

    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Id from the launching intent, or 0 when the extra is missing; it is passed to the presenter,
     * the edit screen and both result intents.
     */
    private var postId: Long = 0

    /**
     * Send icons for blank and non-blank input; they are loaded in onCreate before setListeners
     * installs the text watcher that swaps them.
     */
    internal lateinit var vectorSend: Drawable
    internal lateinit var vectorSendAct: Drawable

    /**
     * These stay null until onCreateOptionsMenu runs, and the ?. in makeMenuVisibleIfNeed makes
     * earlier calls do nothing.
     */
    private var menuActionEdit: MenuItem? = null
    private var menuActionDelete: MenuItem? = null
    /**
     * Required by the LoadState interface; as lateinit values they must be assigned before any
     * switchTo call reads them.
     */
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    override val mainView: View
        get() = vgRoot

    /**
     * Order matters here: the send icons must exist before setListeners, postId must be read
     * before the presenter is built with it, and both lists need their adapters before
     * presenter.start() can deliver data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publication)

        vectorSend = loadVector(R.drawable.ic_comment_send, this)
        vectorSendAct = loadVector(R.drawable.ic_comment_send_act, this)

        // Tapped file attachments are routed to the storage-permission check and downloaded only
        // once write access is granted.
        attachmentRouter = AttachmentRouter { _, attachment -> downloadFileWithPermissionCheck(attachment) }
        // Stays hidden until setCommentText puts the input into edit mode.
        ivReleaseComment.visibility = View.GONE

        postId = intent.getLongExtra(ID, 0)
        initCrossFadeAnimator()
        addLoadAndErrorViews(this, this)
        initRecyclerView()
        initAttachedRVs()

        Amplitude.getInstance().logEvent("Opened Publication")
        presenter = PublicationPresenter(
                this,
                Injection.provideGetMyUser(this),
                Injection.provideDownloadFile(this),
                Injection.provideGetPublication(),
                Injection.provideGetMoreComments(),
                Injection.provideDeletePublication(),
                Injection.providePostLikeChange(),
                Injection.provideAddPublicationComment(this),
                Injection.provideEditPublicationComment(this),
                Injection.provideCommentLikeChange(),
                Injection.provideChangePollVote(),
                Injection.provideUploadFiles(this),
                Injection.provideSaveEditedPost(this),
                Injection.provideDeleteComment(),
                Injection.provideGetEditedPost(this),
                Injection.provideGetPlainComment(),
                Injection.uiScheduler,
                postId
        )
        setListeners()

        // The loading state stays until onStartDataLoaded calls switchToMain or an error callback
        // switches away.
        switchToLoad(true)
        presenter.start()
    }

    /**
     * Removing a chip drops both the presenter's stored path and the adapter row; the presenter
     * takes the path as a string, so a file Uri is converted with toString().
     */
    private fun initAttachedRVs() {
        attachedFilesAdapter.delegatesManager
                .addDelegate(AttachedFilesDelegate(this) { pos ->
                    val uri = attachedFilesAdapter.items[pos] as Uri
                    presenter.removePath(uri.toString())
                    attachedFilesAdapter.remove(pos)
                })
        // Both attachment strips scroll horizontally below the input.
        rvFiles.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvFiles.adapter = attachedFilesAdapter

        attachedPhotosAdapter.delegatesManager
                .addDelegate(AttachedPhotosDelegate(this) { pos ->
                    val path = attachedPhotosAdapter.items[pos] as String
                    presenter.removePath(path)
                    attachedPhotosAdapter.remove(pos)
                })
        rvPhotos.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rvPhotos.adapter = attachedPhotosAdapter
    }

    private fun initRecyclerView() {
        adapter = DelegationAdapter()
        publicationDelegate = PublicationDelegate(this, this)
        publicationCommentDelegate = PublicationCommentDelegate(this, this)
        adapter.delegatesManager
                .addDelegate(publicationDelegate)
                .addDelegate(publicationCommentDelegate)
                .addDelegate(ShowPrevCommentsDelegate(this) {
                    // The item is first swapped for its loading variant so the row shows progress;
                    // showMoreComments later resets or removes it.
                    findMoreCommentsItemPos()?.let { itemPos ->
                        adapter.replace(getMoreCommentsItem(isLoading = true), itemPos)
                    }
                    Amplitude.getInstance().logEvent("Publication: loaded more comments")
                    presenter.loadMoreComments()
                })
        linearLayoutManager = LinearLayoutManager(this)
        rvPublication.layoutManager = linearLayoutManager
        (rvPublication.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvPublication.adapter = adapter
    }

    /**
     * First delivery of data. Rows become the post at 0, then the "more" item when older comments
     * exist, then the initial comments in the order given. reloadAction clears the adapter first,
     * so a reload does not duplicate rows.
     */
    override fun onStartDataLoaded(user: User, post: Post, comments: List<Post.Comment>, hasMoreComments: Boolean) {
        setTitle(post.messageType)
        // Compares the current user with the post author so edit and delete are only shown to the
        // author.
        makeMenuVisibleIfNeed(user.id, post.author.id)

        publicationDelegate.myUserId = user.id
        publicationCommentDelegate.myUserId = user.id

        adapter.add(post, 0)
        Timber.i("Post: ${post.id}")

        if (hasMoreComments) {
            adapter.add(getMoreCommentsItem(isLoading = false))
        }
        publicationCommentDelegate.hasMoreComments = hasMoreComments
        adapter.addAll(comments)

        switchToMain()
    }

    /**
     * A null or unlisted message type falls back to the plain text title; nothing happens when
     * there is no action bar.
     */
    private fun setTitle(messageType: Post.MessageType?) {
        supportActionBar?.run {
            val titleText = when (messageType) {
                Post.MessageType.TEXT -> getString(R.string.publication_type_text)
                Post.MessageType.BADGE -> getString(R.string.publication_type_badge)
                Post.MessageType.POLL -> getString(R.string.publication_type_poll)
                Post.MessageType.PUBLISHEREVENT -> getString(R.string.publication_type_event)
                Post.MessageType.IDEA -> getString(R.string.publication_type_idea)
                Post.MessageType.ANNOUNCEMENT -> getString(R.string.publication_type_announcement)
                Post.MessageType.USERCREATED -> getString(R.string.publication_type_user_created)
                Post.MessageType.GROUPCREATED -> getString(R.string.publication_type_group_created)
                else -> getString(R.string.publication_type_text)
            }
            title = titleText
        }
    }

    /**
     * Inserts a page of comments above the ones already shown. Example: for rows [post, more, c1,
     * c2] with hasMoreComments true, the item at 1 is reset to non-loading, startInsertPos becomes
     * 2, three comments land at 2..4, the list scrolls to 4 and row 5 (c1) is rebound. With
     * hasMoreComments false, the item at 1 is removed and the page goes in at 1.
     */
    override fun showMoreComments(comments: List<Post.Comment>, hasMoreComments: Boolean) {
        // 1 is the slot right after the post; it is used as is when the "more" item is absent or
        // has been removed.
        var startInsertPos = 1
        findMoreCommentsItemPos()?.let { pos ->
            if (hasMoreComments) {
                adapter.replace(getMoreCommentsItem(isLoading = false), pos)
                startInsertPos = pos + 1
            } else {
                adapter.remove(pos)
            }
        }
        publicationCommentDelegate.hasMoreComments = hasMoreComments
        adapter.addAll(comments, startInsertPos)
        linearLayoutManager.scrollToPosition(startInsertPos + comments.size - 1)
        // Rebinds the row after the new block, which is the comment that came first before this
        // page arrived.
        adapter.notifyItemChanged(startInsertPos + comments.size)
    }

    override fun removeCommentFromList(comment: Post.Comment) {
        // The row is found by equality; the post at index 0 is never a match because the argument
        // is a comment.
        adapter.remove(adapter.items.indexOf(comment))
    }

    private fun getMoreCommentsItem(isLoading: Boolean): ShowPrevCommentsDelegate.Item {
        return ShowPrevCommentsDelegate.Item(isLoading)
    }

    // Position of the "show previous comments" item, or null when it is not in the list
    private fun findMoreCommentsItemPos(): Int? {
        val moreItem = adapter.items.find { it is ShowPrevCommentsDelegate.Item }
        // When find matched nothing, moreItem is null and indexOf(null) gives -1 unless the list
        // itself stores a null.
        val pos = adapter.items.indexOf(moreItem)
        return if (pos > -1) pos else null
    }

    /**
     * Tells the caller that this post is gone, along with its id, and then closes the screen.
     */
    override fun onPublicationDeleted() {
        val data = Intent().apply {
            putExtra(EXTRA_OUT_IS_POST_DELETED, true)
            putExtra(EXTRA_OUT_POST_ID, postId)
        }
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Treats index 0 as the Post whenever the list is not empty and hands it to the presenter
     * before closing. When loading never filled the list, no result is set, so the caller gets the
     * default RESULT_CANCELED.
     */
    override fun onBackPressed() {
        if (!adapter.isEmpty()) {
            val post = adapter.items[0] as Post
            presenter.savePublication(post)
            val data = Intent().apply {
                putExtra(EXTRA_OUT_IS_POST_DELETED, false)
                putExtra(EXTRA_OUT_POST_ID, postId)
            }
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }

    override fun changePost(post: Post) {
        // The post always sits at index 0, so an updated copy replaces it there.
        adapter.replace(post, 0)
    }

    override fun onRepostClick(position: Int) {
        // A repost's original message is the first entry of sharedMessages.data, and this screen
        // opens another instance of itself for that id.
        val repostedPost = (adapter.items[position] as Post).sharedMessages.data[0]
        startActivity(createIntent(this, repostedPost.id))
    }

    override fun onLikeClick(position: Int) {
        val post = adapter.items[position] as Post
        presenter.changePostLikeState(post)
    }

    override fun onRepostGroupClick(position: Int) {
        (adapter.items[position] as Post).sharedMessages.data[0].group?.id?.let {
            startGroupActivity(it)
        }
    }

    override fun onGroupClick(position: Int) {
        ((adapter.items[position] as Post).group)?.id?.let {
            startGroupActivity(it)
        }
    }

    private fun startGroupActivity(groupId: Long) {
        startActivity(GroupActivity.createIntent(this, groupId))
    }

    override fun changeComment(comment: Post.Comment, adapterPos: Int) {
        adapter.replace(comment, adapterPos)
    }

    override fun onFileAttachmentClick(attachment: Attachment) {
        attachmentRouter.process(this, attachment)
    }

    override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        startActivity(WikiActivity.createIntent(this, wikiShort.id, wikiShort.name))
    }

    /**
     * Builds the viewer list from each attachment's image data and skips attachments without one;
     * pos is passed on unchanged as the starting index.
     */
    override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
        val sources = arrayListOf<FullscreenData>()
        images.forEach { image ->
            image.image?.run { sources.add(FullscreenData(urlLarge!!, urlSmall)) }
        }
        startActivity(FullScreenActivity.createIntent(this, sources, pos))
    }

    /**
     * Only the post's single announcement image is shown, starting at index 0; a missing image
     * object opens nothing.
     */
    override fun onAnnouncementImageClick(position: Int) {
        val images = (adapter.items[position] as Post).announcementImages
        images?.let {
            val data = arrayListOf(FullscreenData(it.largeImage!!, it.smallImage))
            startActivity(FullScreenActivity.createIntent(this, data, 0))
        }
    }

    /**
     * Same as onAnnouncementImageClick, but reads the image from the first shared message of a
     * repost.
     */
    override fun onRepostAnnouncementImageClick(position: Int) {
        val images = (adapter.items[position] as Post).sharedMessages.data[0].announcementImages
        images?.let {
            val data = arrayListOf(FullscreenData(it.largeImage!!, it.smallImage))
            startActivity(FullScreenActivity.createIntent(this, data, 0))
        }
    }

    override fun onCommentLikeClick(position: Int) {
        val comment = adapter.items[position] as Post.Comment
        // The row position travels with the comment, matching changeComment, which later replaces
        // the row at a given position.
        presenter.changeCommentLikeState(comment, position)
    }

    override fun onCommentClick(position: Int) {
        val comment = adapter.items[position] as Post.Comment
        // The presenter chooses which dialog to show; this view offers showMyCommentAlert and
        // showUserCommentAlert for that.
        presenter.showCommentAlert(comment)
    }

    /**
     * Menu for a comment by the current user: copy and delete are always offered, and edit only
     * when isEditable yields true.
     */
    override fun showMyCommentAlert(comment: Post.Comment) {
        val options: Map<Int, String>
        when (comment.isEditable.get()) {
            true -> {
                options = mapOf(
                        0 to getString(R.string.publication_option_copy_text),
                        1 to getString(R.string.publication_option_delete),
                        2 to getString(R.string.publication_option_edit_comment)
                )
            }
            false -> {
                options = mapOf(
                        0 to getString(R.string.publication_option_copy_text),
                        1 to getString(R.string.publication_option_delete)
                )
            }
        }

        // mapOf keeps insertion order, so the clicked index into values equals the map key and
        // matches the when branches; branch 2 can only fire when the edit entry exists.
        AlertDialog.Builder(this)
                .setItems(options.values.toTypedArray()) { _, position ->
                    when (position) {
                        0 -> copyText(comment)
                        1 -> {
                            Amplitude.getInstance().logEvent("Publication: deleted comment")
                            presenter.deleteComment(comment)
                        }
                        2 -> {
                            Amplitude.getInstance().logEvent("Publication: edited comment")
                            presenter.editComment(comment)
                        }
                    }
                }
                .show()
    }

    /**
     * Menu for another user's comment: profile, reply and copy are always offered, and delete and
     * edit only when the comment is editable.
     */
    override fun showUserCommentAlert(comment: Post.Comment) {
        val options: Map<Int, String>
        when (comment.isEditable.get()) {
            true -> {
                options = mapOf(
                        0 to getString(R.string.publication_option_profile),
                        1 to getString(R.string.publication_option_answer),
                        2 to getString(R.string.publication_option_copy_text),
                        3 to getString(R.string.publication_option_delete),
                        4 to getString(R.string.publication_option_edit_comment)
                )
            }
            false -> {
                options = mapOf(
                        0 to getString(R.string.publication_option_profile),
                        1 to getString(R.string.publication_option_answer),
                        2 to getString(R.string.publication_option_copy_text)
                )
            }
        }
        AlertDialog.Builder(this)
                .setItems(options.values.toTypedArray()) { _, position ->
                    when (position) {
                        0 -> startUserProfileActivity(comment.author.id)
                        // Reply appends the author's alias to the input; an author without a main
                        // alias adds nothing.
                        1 -> comment.author.mainAlias?.let(::addAlias)
                        2 -> copyText(comment)
                        3 -> {
                            Amplitude.getInstance().logEvent("Publication: deleted comment of other user")
                            presenter.deleteComment(comment)
                        }
                        4 -> {
                            Amplitude.getInstance().logEvent("Publication: edited comment")
                            presenter.editComment(comment)
                        }
                    }
                }
                .show()
    }

    /**
     * Same reply action as the "answer" entry in showUserCommentAlert, started from the row's
     * reply control.
     */
    override fun onReplyClick(position: Int) {
        val comment = adapter.getItem(position) as Post.Comment
        comment.author.mainAlias?.let(::addAlias)
    }

    /**
     * The comment's bodyHtml string serves as both the clip label and its plain-text content.
     */
    private fun copyText(comment: Post.Comment) {
        val bodyHtml = comment.bodyHtml
        val clipboard = clipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(bodyHtml, bodyHtml))
    }

    /**
     * The post at adapterPosition is passed with the clicked option and its manager, so the
     * presenter can later call changePollVotesCount for the same row.
     */
    override fun onPollOptionClick(clickedItem: Any, optionIndex: Int, adapterPosition: Int,
                                   pollOptionsManager: PollOptionsManager, isRepost: Boolean) {
        val post = adapter.items[adapterPosition] as Post
        presenter.changeVoteState(post, clickedItem, optionIndex, adapterPosition, pollOptionsManager, isRepost)
    }

    /**
     * PollOptionsManager updates the vote counts directly on this adapter at the given row.
     */
    override fun changePollVotesCount(pollOptionsManager: PollOptionsManager, adapterPosition: Int, post: Post, isRepost: Boolean) {
        pollOptionsManager.changePollVotesCount(adapter, adapterPosition, post, isRepost)
    }

    override fun onCommentUserClick(position: Int) {
        val authorId = (adapter.items[position] as Post.Comment).author.id
        startUserProfileActivity(authorId)
    }

    override fun onUserClick(position: Int) {
        val authorId = (adapter.items[position] as Post).author.id
        startUserProfileActivity(authorId)
    }

    /**
     * Overload for a user entry that comes with its own data instead of a row position.
     */
    override fun onUserClick(user: Post.UserShortInfo) {
        startUserProfileActivity(user.id)
    }

    /**
     * The author comes from the reposted message, the first entry of sharedMessages.data.
     */
    override fun onRepostUserClick(position: Int) {
        val authorId = (adapter.items[position] as Post).sharedMessages.data[0].author.id
        startUserProfileActivity(authorId)
    }

    private fun startUserProfileActivity(userId: Long) {
        startActivity(UserProfileActivity.createIntent(this, userId))
    }

    override fun onAddEventToCalendarClick(position: Int) {
        // Nothing starts when the post has no event data; EventToCalendarIntentCreator builds the
        // calendar intent from it.
        val eventData = (adapter.items[position] as Post).eventData
        eventData?.let {
            startActivity(EventToCalendarIntentCreator.createIntent(it))
        }
    }

    /**
     * Only the post's author sees the items: delete always, and edit only when
     * presenter.isEditablePost() allows it. Called from onStartDataLoaded once both ids are known.
     */
    internal fun makeMenuVisibleIfNeed(myUserId: Long, postAuthorId: Long) {
        if (myUserId == postAuthorId) {
            menuActionEdit?.isVisible = presenter.isEditablePost()
            menuActionDelete?.isVisible = true
        }
    }

    /**
     * Both actions start hidden and can only appear through makeMenuVisibleIfNeed.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.publication_menu, menu)
        menuActionEdit = menu.findItem(R.id.action_edit).apply {
            isVisible = false
        }
        menuActionDelete = menu.findItem(R.id.action_delete).apply {
            isVisible = false
        }
        return true
    }

    /**
     * Delete asks for confirmation first; edit opens the edit screen, and its OK result makes
     * onActivityResult call presenter.changePublication().
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                AlertDialog.Builder(this)
                        .setMessage(R.string.publication_delete_question)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            Amplitude.getInstance().logEvent("Publication: deleted publication")
                            presenter.deletePublication()
                        }
                        .show()
                return true
            }
            R.id.action_edit -> {
                startActivityForResult(EditPostActivity.editPost(this, postId), REQUEST_EDIT_POST)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        // The presenter is stopped before the activity is torn down.
        presenter.stop()
        super.onDestroy()
    }

    /**
     * Retry from the error view: rows are cleared so onStartDataLoaded rebuilds the list from
     * index 0, the send arrow is restored, and the publication is loaded again.
     */
    override fun reloadAction() {
        switchToLoad()
        adapter.clear()
        resetSendArrow()
        presenter.reloadPublication()
    }

    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showEmpty() {
        tvErrorMessage.text = "Empty"
        switchToEmpty()
    }

    /**
     * Indeterminate and not cancelable, so it stays on screen until dismissLoadingDialog.
     */
    override fun showLoadingDialog() {
        progressDialog = ProgressDialog.show(this, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        // Clearing the field makes a second dismiss do nothing.
        progressDialog = null
    }

    private fun setListeners() {
        etMessage.textChangedListener {
            // The active icon shows only while the text is not blank, the same check sendMessage
            // uses.
            onTextChanged { s, _, _, _ ->
                ivSend.setImageDrawable(if (s.isNullOrBlank()) vectorSend else vectorSendAct)
            }
        }
        ivSend.onClickDebounce {
            sendMessage()
        }
        ivAttachment.onClick {
            onAttachmentClick()
        }
        ivAttachImages.onClickDebounce {
            Amplitude.getInstance().logEvent("Publication: opened image picker")
            startActivityForResult(AttachPhotoActivity.postComment(this@PublicationActivity), REQUEST_IMAGES)
        }
        ivAttachFiles.onClickDebounce {
            attachFileWithPermissionCheck()
        }
        ivAttachHashTag.onClickDebounce {
            startActivityForResult(PickTopicActivity.navigate(this@PublicationActivity), REQUEST_PICK_TOPIC)
        }
        ivAttachUserName.onClickDebounce {
            startActivityForResult(PickUserActivity.navigate(this@PublicationActivity), REQUEST_PICK_USER)
        }
        ivReleaseComment.onClick {
            releaseCommentEditing()
        }
    }

    /**
     * Switches the input into editing an existing comment: the release button appears, and the
     * attachment toggle and panel are hidden so no pickers can be opened.
     */
    override fun setCommentText(text: String?) {
        etMessage.setText(text)
        ivReleaseComment.visibility = View.VISIBLE
        ivAttachment.visibility = View.GONE
        showFilesAttachmentContainer(false)
    }

    /**
     * Leaves edit mode: the input is emptied, the attachment toggle returns and the send arrow is
     * restored.
     */
    override fun releaseCommentEditing() {
        etMessage.setText("")
        ivReleaseComment.visibility = View.GONE
        ivAttachment.visibility = View.VISIBLE
        resetSendArrow()
    }

    /**
     * Blank text sends nothing. The progress indicator replaces the send arrow until
     * onMessageSended or onMessageUpdated calls resetSendArrow, while the text and attachments are
     * cleared as soon as the request is handed off rather than when it succeeds.
     */
    internal fun sendMessage() {
        val msg = etMessage.text.toString()
        if (msg.isBlank()) return
        pbSend.visibility = View.VISIBLE
        ivSend.visibility = View.GONE
        Amplitude.getInstance().logEvent("Publication: send comment")
        presenter.sendComment(msg)
        resetMessagePanel()
    }

    /**
     * Appends the new comment at the end of the list and scrolls to it.
     */
    override fun onMessageSended(comment: Post.Comment) {
        resetSendArrow()
        adapter.add(comment)
        rvPublication.smoothScrollToPosition(adapter.itemCount - 1)
    }

    /**
     * Replaces the edited comment at index, rebinds that row and scrolls to it.
     */
    override fun onMessageUpdated(comment: Post.Comment, index: Int) {
        resetSendArrow()
        adapter.replace(comment, index)
        adapter.notifyItemChanged(index)
        rvPublication.smoothScrollToPosition(index)
    }

    private fun resetSendArrow() {
        pbSend.visibility = View.GONE
        ivSend.visibility = View.VISIBLE
    }

    /**
     * Toggles the picker panel; when it opens, showActiveAttachmentMethods filters which pickers
     * are shown.
     */
    internal fun onAttachmentClick() {
        if (vgAttachments.visibility == View.VISIBLE) {
            showFilesAttachmentContainer(false)
        } else {
            showFilesAttachmentContainer(true)
            showActiveAttachmentMethods()
        }
    }

    // Files and images can't be attached together: hide the picker of the other kind once one is attached
    private fun showActiveAttachmentMethods() {
        // Example: no files and two photos hide the file picker and keep the image picker; with
        // nothing attached, both pickers are shown.
        val attachedFiles = attachedFilesAdapter.itemCount
        val attachedPhotos = attachedPhotosAdapter.itemCount

        if (attachedFiles == 0 && attachedPhotos == 0) {
            ivAttachFiles.visibility = View.VISIBLE
            ivAttachImages.visibility = View.VISIBLE
            return
        }

        (attachedFiles == 0).run {
            if (this) ivAttachFiles.visibility = View.GONE
            else if (!this) ivAttachFiles.visibility = View.VISIBLE
        }

        (attachedPhotos == 0).run {
            if (this) ivAttachImages.visibility = View.GONE
            else if (!this) ivAttachImages.visibility = View.VISIBLE
        }
    }

    private fun showFilesAttachmentContainer(flag: Boolean) {
        when (flag) {
            true -> {
                vgAttachments.visibility = View.VISIBLE
            }
            false -> {
                vgAttachments.visibility = View.GONE
            }
        }
    }

    private fun showPhotoAttachments(flag: Boolean) {
        when (flag) {
            true -> {
                rvPhotos.visibility = View.VISIBLE
            }
            false -> {
                rvPhotos.visibility = View.GONE
            }
        }
    }

    private fun showFileAttachments(flag: Boolean) {
        when (flag) {
            true -> {
                rvFiles.visibility = View.VISIBLE
            }
            false -> {
                rvFiles.visibility = View.GONE
            }
        }
    }

    /**
     * Runs only after read storage permission is granted. It asks for any openable content type
     * through a chooser, and when no app can handle it a dialog explains instead.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun attachFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        val chooser = Intent.createChooser(intent, getString(R.string.publications_comment_select_file))
        if (chooser.resolveActivity(packageManager) == null) {
            AlertDialog.Builder(this)
                    .setMessage(R.string.publications_comment_file_manager_not_exist)
                    .setPositiveButton(android.R.string.ok, null)
                    .show()
        } else {
            startActivityForResult(chooser, REQUEST_ATTACH_FILE)
        }
    }

    @OnPermissionDenied(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onDeniedForAttachFile() {
        toast(getString(R.string.publication_alert_permission_explanation))
    }

    /**
     * After a permanent denial, the dialog offers a button that opens this app's settings screen.
     */
    @OnNeverAskAgain(Manifest.permission.READ_EXTERNAL_STORAGE)
    fun onNeverForAttachFile() {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.publication_alert_permission_explanation))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(this)
                }
                .show()
    }

    /**
     * Passes the result to PermissionsDispatcher's two-argument overload, which runs the pending
     * attachFile or downloadFile, or their denied and never-ask handlers.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The newest file goes first and the strip scrolls to it; the image picker is hidden because
     * files and images are not mixed.
     */
    override fun attachFiles(fileUri: Uri) {
        attachedFilesAdapter.add(fileUri, 0)
        rvFiles.smoothScrollToPosition(0)
        showFileAttachments(true)
        ivAttachImages.visibility = View.GONE
    }

    /**
     * New paths go to the front in the given order. The file picker is hidden even for an empty
     * list, but the strip is only shown when there are paths.
     */
    override fun attachImages(filteredImagePaths: List<String>) {
        attachedPhotosAdapter.addAll(filteredImagePaths, 0)
        rvPhotos.smoothScrollToPosition(0)

        if (filteredImagePaths.isNotEmpty()) {
            showPhotoAttachments(true)
        }
        ivAttachFiles.visibility = View.GONE
    }

    override fun showMaxAttachmentsToast(maxCount: Int) {
        toast(getString(R.string.publications_comment_max_attachments, maxCount))
    }

    /**
     * Clears the presenter's paths, both strips and the text, and hides the panel and strips so
     * the next comment starts empty.
     */
    private fun resetMessagePanel() {
        presenter.clearAttachmentPaths()
        attachedPhotosAdapter.clear()
        attachedFilesAdapter.clear()
        etMessage.setText(null)
        showFilesAttachmentContainer(false)
        showPhotoAttachments(false)
        showFileAttachments(false)
    }

    /**
     * Hides both strips and the picker panel without clearing their contents.
     */
    override fun hideAttachmentRVs() {
        rvPhotos.visibility = View.GONE
        rvFiles.visibility = View.GONE
        showFilesAttachmentContainer(false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_IMAGES -> {
                Amplitude.getInstance().logEvent("Publication: attached image to comment")
                val imagesPath = AttachPhotoActivity.unpackImagesPath(data)
                presenter.attachImages(imagesPath)
            }
            REQUEST_ATTACH_FILE -> {
                data?.let {
                    Amplitude.getInstance().logEvent("Publication: attached file to comment")
                    // UriUtils turns the picked Uri into a file path; when that gives null,
                    // nothing is attached.
                    val path = UriUtils.getPath(this, it.data!!)
                    path?.let { filePath -> presenter.attachFiles(filePath) }
                }
            }
            REQUEST_PICK_USER -> {
                val user = PickUserActivity.unpackUser(data)
                // A missing user leaves the input unchanged.
                user?.let { addAlias(it.mainAlias) }
            }
            REQUEST_PICK_TOPIC -> {
                val label = PickTopicActivity.unpackLabel(data)
                // A missing label leaves the input unchanged.
                label?.let { addHashTag(it) }
            }
            // After the edit screen returns OK, the presenter is asked to pick up the changed
            // post.
            REQUEST_EDIT_POST -> presenter.changePublication()
        }
    }

    override fun showUploadVideoNotAllowedError() {
        Toast.makeText(this, getString(R.string.publication_upload_video_not_allowed), Toast.LENGTH_SHORT).show()
    }

    private fun addAlias(alias: String) {
        etMessage.setTextWithSelection(etMessage.text.toString() + "@" + alias + " ")
    }

    /**
     * Same as addAlias with a # prefix; for example, "hi " and "news" give "hi #news ".
     */
    private fun addHashTag(hashTag: String) {
        etMessage.setTextWithSelection(etMessage.text.toString() + "#" + hashTag + " ")
    }

    /**
     * Repost badges come from the first shared message; !! requires the chosen message to carry a
     * badge.
     */
    override fun onBadgeClick(position: Int, isRepost: Boolean) {
        val post = adapter.items[position] as Post
        val badgeId = when (isRepost) {
            true -> post.sharedMessages.data[0].attachedBadge!!.id
            false -> post.attachedBadge!!.id
        }
        startActivity(RewardInfoActivity.createIntent(this, badgeId))
    }

    /**
     * Picks the reposted or the post's own link and opens its url in a browser; a missing link or
     * url opens nothing.
     */
    override fun onLinkClick(position: Int, isRepost: Boolean) {
        val post = adapter.getItem(position) as Post
        val link = when (isRepost) {
            true -> post.sharedMessages.data[0].attachedLink
            false -> post.attachedLink
        }
        link?.run {
            link.url?.let {
                ContextUtils.showBrowserLink(this@PublicationActivity, it)
            }
        }
    }

    /**
     * Runs after write storage permission is granted. An attachment without a url is ignored
     * silently; otherwise the user is told the file was queued and the presenter starts the
     * download.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadFile(attachment: Attachment) {
        attachment.url?.let {
            toast(getString(R.string.file_download_added_queue, attachment.name))
            Amplitude.getInstance().logEvent("Publication: downloaded file")
            presenter.downloadFile(it, attachment.name)
        }
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDeniedForFileRead() {
        toast(getString(R.string.publications_alert_permission_explanation_storage))
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverForFileRead()  {
        AlertDialog.Builder(this)
                .setMessage(getString(R.string.publications_alert_permission_explanation_storage))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(this)
                }
                .setCancelable(true)
                .show()
    }

    override fun onStart() {
        // Registering here and unregistering in onStop gives exactly one registration per
        // start/stop pair.
        setBroadcastReceiver()
        super.onStart()
    }

    override fun onStop() {
        unregisterReceiver(downloadCompleteReceiver)
        super.onStop()
    }

    private fun setBroadcastReceiver() {
        val broadcastReceiverIntentFilter = IntentFilter().apply {
            addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        }
        registerReceiver(downloadCompleteReceiver, broadcastReceiverIntentFilter)
    }

    /**
     * Request codes are all distinct, so onActivityResult can tell the child screens apart.
     */
    companion object {
        private const val REQUEST_IMAGES = 111
        private const val REQUEST_ATTACH_FILE = 222
        private const val REQUEST_PICK_USER = 333
        private const val REQUEST_PICK_TOPIC = 444
        private const val REQUEST_EDIT_POST = 500

        private const val ID = "extra.ID"
        private const val EXTRA_OUT_IS_POST_DELETED = "extra.EXTRA_OUT_IS_POST_DELETED"
        private const val EXTRA_OUT_POST_ID = "extra.EXTRA_OUT_POST_ID"

        /**
         * Launch intent; onCreate reads the id back and falls back to 0 when it is missing.
         */
        fun createIntent(context: Context, id: Long): Intent {
            val intent = Intent(context, PublicationActivity::class.java)
            intent.putExtra(ID, id)
            return intent
        }

        /**
         * Returns null without a result intent and false when the extra is missing.
         */
        fun unpackIsPostDeleted(data: Intent?): Boolean? {
            return data?.getBooleanExtra(EXTRA_OUT_IS_POST_DELETED, false)
        }

        /**
         * Returns null without a result intent and 0 when the extra is missing.
         */
        fun unpackPostId(data: Intent?): Long? {
            return data?.getLongExtra(EXTRA_OUT_POST_ID, 0)
        }
    }
}
