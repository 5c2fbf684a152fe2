/*
 * Shows a paged, pull-to-refresh list of posts from one of four sources (one user, one group, one
 * topic label, or the news feed), chosen from the fragment arguments. Loading, paging, likes, poll
 * votes, deletion and downloads go to PublicationsListPresenter, which reports back through the
 * View methods implemented here. A DelegationAdapter holds the items, which are posts plus a
 * load-more row. It is created in onCreate and rebuilt for every new view with the same items.
 * retainInstance keeps those items and the presenter alive across configuration changes. Item
 * callbacks from PublicationDelegate turn an adapter position into a Post and then either open
 * another screen or ask the presenter to act. Screens opened for a result are handled in
 * onActivityResult, which patches, removes or reloads list entries, and LoadState swaps between
 * the loading, error, empty, main and private-group views.
 */
package ru.brivavia.publications.group_and_user

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import com.amplitude.api.Amplitude

import kotlinx.android.synthetic.main.fragment_publications_list.*

import org.jetbrains.anko.toast

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FabClickListener
import ru.brivavia.base.extensions.DimensionUtils
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.network.NetworkSettings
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
import ru.brivavia.publications.MainPublicationsListFragment
import ru.brivavia.publications.PollOptionsManager
import ru.brivavia.publications.Post
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.publications.publication.EventToCalendarIntentCreator
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ItemDividerDecorator
import ru.team.R

/**
 * PermissionsDispatcher uses this annotation to provide downloadFileWithPermissionCheck and the
 * two-argument onRequestPermissionsResult that this class calls.
 */
@RuntimePermissions
class PublicationsListFragment : BaseFragment(),
        LoadState,
        PublicationsListPresenter.View,
        PublicationDelegate.Callback,
        PublicationDelegate.ListCallback,
        FabClickListener {

    /**
     * Each factory stores one source key in the arguments (the group factory also stores the hide
     * flag). The when in onViewCreated reads these keys in the order user, group, label, news, and
     * takes only the first key present.
     */
    companion object {
        private const val EXTRA_USER_ID = "ru.team.extra.USER_ID"
        private const val EXTRA_GROUP_ID = "ru.team.extra.GROUP_ID"
        private const val EXTRA_LABEL = "ru.team.extra.LABEL"
        private const val EXTRA_IS_NEWS = "ru.team.extra.IS_NEWS"
        /**
         * When true, the group list opens on the private-group placeholder and never starts
         * loading.
         */
        private const val EXTRA_NEED_HIDE = "ru.team.extra.NEED_HIDE"

        /**
         * Request codes are matched in onActivityResult. NEW_POST and SHARE_POST reload the whole
         * list, while PUBLICATION and EDIT_POST update or remove a single entry.
         */
        private const val REQUEST_NEW_POST = 100
        private const val REQUEST_PUBLICATION = 99
        private const val REQUEST_EDIT_POST = 200
        private const val REQUEST_SHARE_POST = 300

        /**
         * Name of an extra view state registered with viewCrossFadeAnimator, alongside the load,
         * error, empty and main states.
         */
        private const val VIEW_STATE_IS_PRIVATE_GROUP = "state_is_private_group"

        /**
         * Builds a list of one user's posts; the presenter receives this id as userId.
         */
        fun ofUser(userId: Long): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_USER_ID, userId)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Builds a group's post list. If hideFragment is true, the private placeholder is shown
         * instead of loading.
         */
        fun ofGroup(groupId: Long, hideFragment: Boolean): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putLong(EXTRA_GROUP_ID, groupId)
            bundle.putBoolean(EXTRA_NEED_HIDE, hideFragment)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Builds a list of posts filtered by a topic label. The label is also passed on when a new
         * post is created from the FAB.
         */
        fun ofLabel(label: String): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putString(EXTRA_LABEL, label)
            fragment.arguments = bundle
            return fragment
        }

        /**
         * Builds the news feed list. Only the presence of the key matters, because onViewCreated
         * sets isNews to true whenever the key exists.
         */
        fun ofNews(): PublicationsListFragment {
            val fragment = PublicationsListFragment()
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_IS_NEWS, true)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Replaced on every view creation by initRVOnViewCreated, which carries the loaded items over
     * into the new instance.
     */
    private lateinit var adapter: DelegationAdapter

    /**
     * Created again with each RecyclerView. Its progress row is shown before a page request and
     * hidden in showMorePublications.
     */
    private lateinit var paginationListener: InfiniteScrollListener
    /**
     * Renders post items. It learns the current user's id only in onStartDataLoaded.
     */
    private lateinit var publicationsDelegate: PublicationDelegate

    private lateinit var attachmentRouter: AttachmentRouter

    /**
     * The source fields below are filled from the arguments. They reach the presenter only when a
     * new presenter is built.
     */
    private var userId: Long? = null
    private var groupId: Long? = null
    private var label: String? = null
    private var isNews: Boolean = false

    /**
     * Non-null only between showLoadingDialog and dismissLoadingDialog.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * Built in onViewCreated only while the adapter is empty. A retained instance with loaded
     * items keeps its earlier presenter.
     */
    private lateinit var presenter: PublicationsListPresenter

    /**
     * The root view that LoadState treats as the main content when switching states.
     */
    override val mainView: View get() {
        return vgRoot
    }

    /**
     * Supplies baseUrl for the share-link menu items.
     */
    lateinit var settings: NetworkSettings

    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_publications_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance across configuration changes, so the loaded items and the presenter
        // outlive the view. onViewCreated relies on this to skip rebuilding the presenter when the
        // adapter already holds data.
        retainInstance = true

        // Runs in onCreate, not onViewCreated, so the loaded items survive view recreation.
        // initRVOnViewCreated rebuilds the adapter with them for the new RecyclerView.
        initRVOnCreate()
        // File attachments are routed to downloadFile through the permission-checking wrapper, so
        // storage access is requested before any download starts.
        attachmentRouter = AttachmentRouter { _, attachment ->
            this@PublicationsListFragment.downloadFileWithPermissionCheck(
                    attachment)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh spinner uses the theme's current accent color.
        srlPublications.setColorSchemeResources(ThemeManager.getAccentColor())
        initCrossFadeAnimator()
        addLoadAndErrorViews(activity!!)

        // Registers the private-group placeholder so that switchTo(VIEW_STATE_IS_PRIVATE_GROUP)
        // can show it.
        viewCrossFadeAnimator.addState(VIEW_STATE_IS_PRIVATE_GROUP, vgPrivateState)
        // The RecyclerView is set up before the arguments are read, so the carried-over items show
        // at once.
        initRVOnViewCreated()
        var startWithPrivateState = false
        // Example: arguments from ofGroup(5, true) set groupId to 5 and startWithPrivateState to
        // true, and leave userId, label and isNews untouched.
        arguments?.run {
            when {
                containsKey(EXTRA_USER_ID) -> userId = getLong(EXTRA_USER_ID)
                containsKey(EXTRA_GROUP_ID) -> {
                    groupId = getLong(EXTRA_GROUP_ID)
                    startWithPrivateState = getBoolean(EXTRA_NEED_HIDE)
                }
                containsKey(EXTRA_LABEL) -> {
                    label = getString(EXTRA_LABEL)
                }
                containsKey(EXTRA_IS_NEWS) -> {
                    isNews = true
                }
            }

        }
        // A refresh leaves the spinner running until onStartDataLoaded. That method clears the old
        // items because isRefreshing is still true at that point.
        srlPublications.setOnRefreshListener { presenter.reloadPublications() }

        Amplitude.getInstance().logEvent("Opened PublicationsList")

        settings = Injection.provideNetworkSettings(context!!)
        // An empty adapter means nothing has been loaded yet, or the previous load returned
        // nothing, so a fresh presenter is built with the current source fields.
        if (adapter.isEmpty()) {
            val view = this
            presenter = PublicationsListPresenter(
                    view,
                    Injection.provideGetMyUser(activity!!),
                    Injection.provideGetUserPublications(),
                    Injection.provideGetGroupPublications(),
                    Injection.provideGetPublicationsByTopicLabel(),
                    Injection.provideLoadNews(),
                    Injection.provideDeletePublication(),

                    Injection.providePostLikeChange(),
                    Injection.provideChangePollVote(),
                    Injection.provideGetEditedPost(activity!!),
                    Injection.provideDownloadFile(activity!!),
                    Injection.uiScheduler,
                    userId,
                    groupId,
                    label,
                    isNews
            )
            // In the private state the presenter exists but start() is never called, so no request
            // is made.
            if (startWithPrivateState) {
                switchTo(VIEW_STATE_IS_PRIVATE_GROUP)
            } else {
                switchToLoad(true)
                presenter.start()
            }
        }
    }

    /**
     * Creates a new adapter with a post delegate bound to the current activity, followed by a
     * load-more delegate. Any previous adapter is dropped.
     */
    private fun initRVOnCreate() {
        adapter = DelegationAdapter()
        publicationsDelegate = PublicationDelegate(activity!!, this, this)
        adapter.delegatesManager
                .addDelegate(publicationsDelegate)
                .addDelegate(LoadMoreDelegate())
    }

    /**
     * Builds a gray divider from a 10dp value and a Rect with 5dp top and bottom insets; all dp
     * values are converted to pixels through DimensionUtils.
     */
    private fun createItemDivider(): ItemDividerDecorator {
        val color = ContextCompat.getColor(context!!, R.color.gray_divider)
        return ItemDividerDecorator(color, DimensionUtils.getDp(10f),
                Rect(0, DimensionUtils.getDp(5f), 0, DimensionUtils.getDp(5f)))
    }

    private fun initRVOnViewCreated() {
        // Delegates hold the current activity, so the adapter is rebuilt for each view with the loaded items.
        val items = adapter.items.toList()
        initRVOnCreate()
        adapter.addAll(items)
        rvPublications.layoutManager = LinearLayoutManager(activity)
        (rvPublications.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        rvPublications.addItemDecoration(createItemDivider())
        rvPublications.adapter = adapter

        // Fires when scrolling nears the end of the list. With no Post in the list there is no
        // page to continue from, so nothing is requested.
        paginationListener = InfiniteScrollListener(rvPublications, adapter) { _ ->
            // load more only when the list already holds at least one post
            if ((adapter.items.lastOrNull { it is Post } as? Post) != null) {
                // The progress row is added before the request and removed again in
                // showMorePublications.
                paginationListener.showProgressIndicator()
                presenter.loadMorePublications()
            }
        }
        rvPublications.addOnScrollListener(paginationListener)
    }

    override fun onPostClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on post")
        // Positions reported by the delegate must point at a Post, because any other item fails
        // this cast.
        val post = adapter.items[position] as Post
        startPostActivity(post)
    }

    override fun onRepostClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on repost")
        val post = adapter.items[position] as Post
        // A repost is read as its first shared message.
        val repostPost = post.sharedMessages.data[0]
        startPostActivity(repostPost)
    }

    private fun startPostActivity(post: Post) {
        // PublicationActivity returns the post id and a deleted flag, which onActivityResult uses
        // under REQUEST_PUBLICATION.
        startActivityForResult(PublicationActivity.createIntent(activity!!, post.id), REQUEST_PUBLICATION)
    }

    override fun scrollToPos(position: Int) {
        rvPublications.layoutManager!!.scrollToPosition(position)
    }

    /**
     * Three share entries are always added. Edit appears only when the presenter reports the post
     * as editable, and delete only when the current user is the author.
     */
    override fun onItemMenuClick(view: View, position: Int) {
        val popup = PopupMenu(activity!!, view, Gravity.RIGHT)
        val post = adapter.items[position] as Post

        val fragment = this
        popup.menu.add(getString(R.string.publication_share)).setOnMenuItemClickListener {
            fragment.startActivityForResult(
                    GroupListActivity.forRepostInGroup(activity!!, post.id),
                    REQUEST_SHARE_POST)
            true
        }

        popup.menu.add(getString(R.string.publication_share_to_chat)).setOnMenuItemClickListener {
            // The link is baseUrl plus the details path and the post id; for example, id 42 ends
            // in "/UserItems/Details/42".
            val postLink = settings.baseUrl + "/UserItems/Details/" + post.id
            val intent = MainPublicationsListFragment.getSharingChatIntent(context!!, postLink)
            startActivity(intent)
            true
        }

        popup.menu.add(getString(R.string.publication_share_somewhere_else)).setOnMenuItemClickListener {
            val postLink = settings.baseUrl + "/UserItems/Details/" + post.id
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, postLink)
            intent.type = "text/plain"
            // A null title makes the system chooser use its default heading.
            val chooser = Intent.createChooser(intent, null)
            startActivity(chooser)
            true
        }

        if (presenter.isEditablePost(post)) {
            popup.menu.add(getString(R.string.publications_popup_edit)).setOnMenuItemClickListener {
                val intent = EditPostActivity.editPost(context!!, post.id)
                startActivityForResult(intent, REQUEST_EDIT_POST)
                true
            }
        }

        if (presenter.isAuthorMyUser(post)) {
            popup.menu.add(getString(R.string.publications_popup_delete)).setOnMenuItemClickListener {

                AlertDialog.Builder(activity!!)
                        .setMessage(R.string.publication_delete_question)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            presenter.deletePublication(post.id, position)
                        }.show()
                true
            }
        }
        popup.show()
    }

    override fun onLikeClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on like")
        val post = adapter.items[position] as Post
        // The presenter applies the like change and reports the updated post through changePost at
        // the same position.
        presenter.changeLikeState(post, position)
    }

    override fun onRepostGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on repost group")
        val post = adapter.items[position] as Post
        // Opens the group only when the first shared message has a group and that group has an id.
        post.sharedMessages.data[0].group?.id?.let { startGroupActivity(it) }
    }

    override fun onGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on group")
        val post = adapter.items[position] as Post
        post.group?.id?.let { startGroupActivity(it) }
    }

    private fun startGroupActivity(groupId: Long) {
        startActivity(GroupActivity.createIntent(activity!!, groupId))
    }

    override fun changePost(adapterPos: Int, post: Post) {
        // Accepts only positions from 0 to itemCount - 1. For example, a position of -1 from
        // onActivityResult for a post that is no longer listed leaves the list unchanged.
        if (adapterPos < adapter.itemCount && adapterPos > -1) adapter.replace(post, adapterPos)
    }

    override fun onPublicationDeleted(adapterPos: Int) {
        // Removes the row at the position the presenter reports after a successful delete.
        adapter.remove(adapterPos)
    }

    override fun onFileAttachmentClick(attachment: Attachment) {
        // The router decides how to handle an attachment. Only the download path goes through the
        // storage permission.
        attachmentRouter.process(context!!, attachment)
    }

    /**
     * Runs only after WRITE_EXTERNAL_STORAGE is granted. An attachment without a url is skipped,
     * and the name goes to the presenter together with the url.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun downloadFile(attachment: Attachment) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on file")
        attachment.url?.let { presenter.downloadFile(it, attachment.name) }
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onDeniedForDownloadFile() {
        // A one-time denial only shows a toast, so the next click asks for the permission again.
        activity!!.toast(R.string.publications_alert_permission_explanation_storage)
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onNeverForFileRead() {
        // After "never ask again" the system dialog no longer appears, so the only route left is
        // the app settings screen, opened from this dialog.
        AlertDialog.Builder(activity!!)
                .setMessage(getString(R.string.publications_alert_permission_explanation_storage))
                .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                    ContextUtils.openAppSettings(context!!)
                }
                .setCancelable(true)
                .show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the PermissionsDispatcher helper, which then calls downloadFile,
        // onDeniedForDownloadFile or onNeverForFileRead.
        this@PublicationsListFragment.onRequestPermissionsResult(
                requestCode, grantResults)
    }

    override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
        // Attachments without an image are left out. Each image that is included must have a
        // non-null urlLarge.
        val dataList = mutableListOf<FullscreenData>()
        for (attachment in images) {
            attachment.image?.let {
                dataList.add(FullscreenData(it.urlLarge!!, it.urlSmall))
            }
        }
        startActivity(FullScreenActivity.createIntent(context!!, dataList, pos))
    }

    override fun onAnnouncementImageClick(position: Int) {
        val post = adapter.items[position] as Post
        // Opens the viewer only when announcement images exist. The single entry requires
        // largeImage to be non-null.
        post.announcementImages?.let {
            val dataList = arrayListOf(FullscreenData(it.largeImage!!, it.smallImage))
            startActivity(FullScreenActivity.createIntent(context!!, dataList, 0))
        }
    }

    override fun onRepostAnnouncementImageClick(position: Int) {
        val post = adapter.items[position] as Post
        val repostPost = post.sharedMessages.data[0]
        // Same as onAnnouncementImageClick, but for the first shared message of a repost.
        repostPost.announcementImages?.let {
            val dataList = arrayListOf(FullscreenData(it.largeImage!!, it.smallImage))
            startActivity(FullScreenActivity.createIntent(context!!, dataList, 0))
        }
    }

    override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on wiki")
        startActivity(WikiActivity.createIntent(activity!!, wikiShort.id, wikiShort.name))
    }

    override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on user")
        val post = adapter.items[position] as Post
        startUserProfileActivity(post.author.id)
    }

    override fun onUserClick(user: Post.UserShortInfo) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on user")
        startUserProfileActivity(user.id)
    }

    override fun onRepostUserClick(position: Int) {
        val post = adapter.items[position] as Post
        val repostPost = post.sharedMessages.data[0]
        startUserProfileActivity(repostPost.author.id)
    }

    private fun startUserProfileActivity(userId: Long) {
        startActivity(UserProfileActivity.createIntent(activity!!, userId))
    }

    override fun onPollOptionClick(
            clickedItem: Any,
            optionIndex: Int,
            adapterPosition: Int,
            pollOptionsManager: PollOptionsManager,
            isRepost: Boolean) {
        val post = adapter.items[adapterPosition] as Post
        // The presenter receives the clicked item, option index and manager, and calls
        // changePollVotesCount back to redraw the counts.
        presenter.changeVoteState(post, clickedItem, optionIndex, adapterPosition, pollOptionsManager, isRepost)
    }


    override fun changePollVotesCount(pollOptionsManager: PollOptionsManager, adapterPosition: Int, post: Post, isRepost: Boolean) {
        // The manager updates the vote counts directly in this adapter at the given position.
        pollOptionsManager.changePollVotesCount(adapter, adapterPosition, post, isRepost)
    }

    override fun onAddEventToCalendarClick(position: Int) {
        Amplitude.getInstance().logEvent("PublicationsList: added event to calendar")
        val post = adapter.items[position] as Post
        // Does nothing for posts without event data.
        post.eventData?.run { startActivity(EventToCalendarIntentCreator.createIntent(this)) }
    }

    override fun onStartDataLoaded(user: User, publications: List<Post>) {
        // Only a refresh clears existing items. On the first load the adapter is empty, so the new
        // posts are simply appended.
        if (srlPublications.isRefreshing) {
            srlPublications.isRefreshing = false
            adapter.clear()
        }
        // Set before the posts are added, so the delegate knows which posts belong to the current
        // user when it binds them.
        publicationsDelegate.myUserId = user.id
        showMorePublications(publications)
        switchToMain()
    }

    override fun showMorePublications(publications: List<Post>) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on show more publications")
        // Removes the progress row before appending, so the new posts follow the last post instead
        // of the indicator.
        paginationListener.hideProgressIndicator()
        adapter.addAll(publications)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed screens leave the list as it is.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            REQUEST_PUBLICATION -> {
                // A missing flag counts as not deleted. If the post is no longer listed, indexOf
                // returns -1: a deletion is then ignored, and a refresh request passes -1 as the
                // position.
                val isPostDeleted = PublicationActivity.unpackIsPostDeleted(data) ?: false
                val postId = PublicationActivity.unpackPostId(data)
                val posts = adapter.items.find { it is Post && it.id == postId }
                val postIndex = adapter.items.indexOf(posts)
                if (isPostDeleted && postIndex >= 0) {
                    adapter.remove(postIndex)
                } else {
                    if (!isPostDeleted) {
                        presenter.changeClosedPublication(postId ?: -1, postIndex)
                    }
                }
            }

            REQUEST_EDIT_POST -> {
                // After an edit the presenter fetches the post again. A missing post id is sent as
                // -1.
                val postId = EditPostActivity.unpackPostId(data)
                val posts = adapter.items.find { it is Post && it.id == postId }
                val postIndex = adapter.items.indexOf(posts)
                presenter.changeClosedPublication(postId ?: -1, postIndex)
            }

            // A new post or a share into a group can change the list contents, so the whole list
            // is reloaded.
            REQUEST_NEW_POST, REQUEST_SHARE_POST -> reloadAction()
        }
    }

    override fun onDestroyView() {
        // Stops the presenter together with the view, while the retained fragment keeps the
        // presenter object.
        presenter.stop()
        super.onDestroyView()
    }

    override fun reloadAction() {
        // Clears the items and resets the pagination state, so paging starts again from the first
        // page.
        adapter.clear()
        paginationListener.resetState()
        switchToLoad()
        presenter.reloadPublications()
    }

    /**
     * showError and showEmpty write their message here before switching state.
     */
    override lateinit var tvErrorMessage: TextView
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun showEmpty() {
        tvErrorMessage.text = "empty"
        switchToEmpty()
    }

    override fun showLoadingDialog() {
        // The two flags make the dialog indeterminate and not cancelable, so it stays until
        // dismissLoadingDialog is called.
        progressDialog = ProgressDialog.show(activity, null,
                getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun dismissLoadingDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    override fun onFabClick(fabView: View) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on FAB")
        // groupId and label may be null. They are set only for group and label lists,
        // respectively.
        startActivityForResult(EditPostActivity.createPost(context!!, groupId, label), REQUEST_NEW_POST)
    }

    override fun onBadgeClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on badge")
        val post = adapter.items[position] as Post
        // For a repost the badge is taken from the first shared message. Either way the badge must
        // be non-null.
        val badgeId = when (isRepost) {
            false -> post.attachedBadge!!.id
            true -> post.sharedMessages.data[0].attachedBadge!!.id
        }
        startActivity(RewardInfoActivity.createIntent(activity!!, badgeId))
    }

    override fun onLinkClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("PublicationsList: clicked on link")
        val post = adapter.getItem(position) as Post
        val attachedLink = when (isRepost) {
            false -> post.attachedLink
            true -> post.sharedMessages.data[0].attachedLink
        }
        // Opens the browser only when both the link and its url are present.
        attachedLink?.url?.let { ContextUtils.showBrowserLink(context!!, it) }
    }

    override fun clearReadMoreStates() {
        // Forwards to the delegate, which clears its per-item view-more states.
        publicationsDelegate.clearViewMoreStates()
    }

    /**
     * These overrides all forward to the LoadState implementations of the state-switching methods.
     */
    override fun initCrossFadeAnimator() {
        super<LoadState>.initCrossFadeAnimator()
    }

    override fun switchTo(state: String, withAnimation: Boolean) {
        super<LoadState>.switchTo(state, withAnimation)
    }

    override fun switchToEmpty(withAnimation: Boolean) {
        super<LoadState>.switchToEmpty(withAnimation)
    }

    override fun switchToError(withAnimation: Boolean) {
        super<LoadState>.switchToError(withAnimation)
    }

    override fun switchToLoad(withAnimation: Boolean) {
        super<LoadState>.switchToLoad(withAnimation)
    }

    override fun switchToMain(withAnimation: Boolean) {
        super<LoadState>.switchToMain(withAnimation)
    }
}
