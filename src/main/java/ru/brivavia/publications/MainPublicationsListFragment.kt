/*
 * Shows the main publications feed in a RecyclerView whose adapter list follows a fixed layout: a
 * stories and sources row at index 0, a feed-type selector at index 1, then posts, with more posts
 * appended as the user scrolls. The presenter is built in onCreate and reports back through the
 * View methods, such as onStartDataLoaded, showMorePublications, changePost and deletePublication.
 * Click callbacks from the delegates arrive with adapter positions, which are cast to Post before
 * being passed on to the presenter or used to open another screen. Screens opened for a result
 * come back through onActivityResult, which patches the list, reloads it, or moves to the next or
 * previous announcement. A download-complete receiver is registered only between onStart and
 * onStop, and the storage permission checks run through generated helper functions.
 */
package ru.brivavia.publications

import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.amplitude.api.Amplitude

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
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.utils.ContextUtils
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.fullscreenimage.FullScreenActivity
import ru.brivavia.fullscreenimage.FullscreenData
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.docs.wiki.WikiActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.post.EditPostActivity
import ru.brivavia.main.profile.reward.RewardInfoActivity
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.profile.user.UserProfileActivity
import ru.brivavia.publications.announcements.AnnouncementViewActivity
import ru.brivavia.publications.delegates.PublicationDelegate
import ru.brivavia.publications.delegates.PublicationsTypeDelegate
import ru.brivavia.publications.delegates.announcements.StoriesDelegate
import ru.brivavia.publications.groups.GroupListActivity
import ru.brivavia.publications.publication.EventToCalendarIntentCreator
import ru.brivavia.publications.publication.PublicationActivity
import ru.brivavia.users.User
import ru.brivavia.utils.ThemeManager
import ru.brivavia.utils.helpers.ItemDividerDecorator
import ru.team.R

import timber.log.Timber

/**
 * RuntimePermissions makes PermissionsDispatcher generate downloadFileWithPermissionCheck and the
 * two-argument onRequestPermissionsResult used below, based on the NeedsPermission,
 * OnPermissionDenied and OnNeverAskAgain methods.
 */
@RuntimePermissions
class MainPublicationsListFragment : BaseFragment(), LoadState, MainPublicationsListPresenter.View,
    PublicationDelegate.Callback, PublicationDelegate.ListCallback, FabClickListener, StoriesDelegate.Callback {

    /**
     * True when the last announcement viewer was opened from a single announcement and false when
     * it was opened from a source's list; onActivityResult uses it to decide whether
     * lastClickAnnouncementPosition indexes item.announcements or item.sources.
     */
    var isAnnouncementClick = false
    override lateinit var tvErrorMessage: TextView
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    /**
     * This is looked up on each access through requireView, so it only works while the fragment
     * has a view; at other times requireView throws.
     */
    override val mainView: View get() = requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications)

    private lateinit var publicationsDelegate: PublicationDelegate

    private lateinit var presenter: MainPublicationsListPresenter
    /**
     * Provides the base URL that onItemMenuClick puts in front of the post id for both share
     * links.
     */
    lateinit var settings:NetworkSettings

    private lateinit var attachmentRouter: AttachmentRouter
    private lateinit var adapter: DelegationAdapter
    private lateinit var paginationListener: InfiniteScrollListener

    /**
     * Index of the last opened announcement or source, depending on isAnnouncementClick; it stays
     * -1 until the first click.
     */
    var lastClickAnnouncementPosition : Int = -1

    /**
     * A single instance is kept so that the receiver unregistered in onStop is the same object
     * registered in onStart.
     */
    private val downloadCompleteReceiver = DownloadCompleteReceiver()

    // region android lifecycle
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A new view is inflated on each creation, but the adapter and presenter come from
        // onCreate and live as long as the retained fragment.
        return inflater.inflate(R.layout.fragment_main_publications_list, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the instance retained, the adapter, its items and the presenter survive a
        // configuration change; onViewCreated then reattaches the existing adapter and skips
        // presenter.start when items are already present.
        retainInstance = true

        // The adapter has to exist before onViewCreated, which reads adapter.isEmpty and attaches
        // it to the RecyclerView.
        initRVOnCreate()

        // The router's download callback goes to the generated permission wrapper, so downloadFile
        // runs only once both storage permissions are granted.
        attachmentRouter = AttachmentRouter { _, attachment -> downloadFileWithPermissionCheck(attachment) }
        Amplitude.getInstance().logEvent("Opened MainPublicationsList")

        settings = Injection.provideNetworkSettings(requireContext())

        // The fragment passes itself as the presenter's View, and the remaining arguments are use
        // cases from Injection, in the order the constructor expects.
        presenter = MainPublicationsListPresenter(
            this,
            Injection.provideGetMyUser(requireActivity()),
            Injection.provideGetUserPublications(),
            Injection.provideGetAllPublications(),
            Injection.provideGetMyFollowingPublications(),
            Injection.provideGetRecommendedPublications(),
            Injection.provideUpdateFeedType(),
            Injection.provideDeletePublication(),
            Injection.providePostLikeChange(),
            Injection.provideChangePollVote(),
            Injection.provideGetEditedPost(requireActivity()),
            Injection.provideDownloadFile(requireActivity()),
            Injection.provideSavePostStartRequestType(requireActivity()),
            Injection.provideGetPostStartRequestType(requireActivity()),
            Injection.provideGetAnnouncements(),
            Injection.uiScheduler
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView()
            .findViewById<SwipeRefreshLayout>(R.id.srlPublications)
            .setColorSchemeResources(ThemeManager.accentColor)

        initCrossFadeAnimator()
        addLoadAndErrorViews(requireActivity())

        initRVOnViewCreated()
        // Only an empty adapter starts a fresh load. After a retained recreation the old items are
        // shown again without a new request.
        if (adapter.isEmpty()) {
            switchToLoad(true)
            presenter.start()
        }

        // The refresh listener is set last, after the adapter and presenter are ready to handle
        // reloadStartData.
        setListeners()
    }
    // endregion

    private fun initRVOnCreate() {
        // publicationsDelegate is stored in a field because onStartDataLoaded sets its myUserId
        // and clearReadMoreStates calls into it.
        adapter = DelegationAdapter()
        publicationsDelegate = PublicationDelegate(requireActivity(), this, this)

        adapter.delegatesManager
            .addDelegate(StoriesDelegate(requireActivity(),this))
            .addDelegate(publicationsDelegate)
            .addDelegate(PublicationsTypeDelegate(requireActivity(), ::onFeedTypeClick))
            .addDelegate(LoadMoreDelegate())
    }

    /**
     * A source opens the viewer on all of that source's announcements. isAnnouncementClick is set
     * to false so that onActivityResult treats position as an index into item.sources.
     */
    override fun onAnnouncementSourceClick(announcementSource: AnnouncementSource, position: Int) {
        Timber.i("Announcement source: $announcementSource")
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on source")
        lastClickAnnouncementPosition = position
        isAnnouncementClick = false

        val announcements = announcementSource.announcements
        startActivityForResult(AnnouncementViewActivity.toAnnouncementsList(announcements, requireContext()), REQUEST_VIEW_ANNOUNCEMENT)
    }

    /**
     * A single announcement opens on its own, and position is later read as an index into
     * item.announcements.
     */
    override fun onAnnouncementClick(announcement: Announcement, position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on announcement")
        lastClickAnnouncementPosition = position
        isAnnouncementClick = true

        startActivityForResult(AnnouncementViewActivity.toSingleAnnouncement(announcement, requireContext()), REQUEST_VIEW_ANNOUNCEMENT)
    }


    private fun initRVOnViewCreated() {
        requireView().findViewById<RecyclerView>(R.id.rvPublications).layoutManager =
            LinearLayoutManager(requireActivity())
        (requireView().findViewById<RecyclerView>(R.id.rvPublications).itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
            false
        requireView().findViewById<RecyclerView>(R.id.rvPublications).adapter = adapter

        // The scroll action asks for the next page only if the list already holds at least one
        // Post. A list with only the stories row and the type selector does not page. The progress
        // indicator shown here is hidden again in showMorePublications.
        paginationListener = InfiniteScrollListener(
            requireView().findViewById(R.id.rvPublications),
            adapter,
            action = {
                val lastPost = adapter.items.findLast { it is Post }
                if (lastPost != null) {
                    paginationListener.showProgressIndicator()
                    presenter.loadPublications()
                }
            })
        // Divider with 10dp of vertical spacing and 5dp outsets above and below each item.
        requireView().findViewById<RecyclerView>(R.id.rvPublications).addItemDecoration(createItemDivider())
        requireView().findViewById<RecyclerView>(R.id.rvPublications).addOnScrollListener(paginationListener)
    }


    private fun setListeners() {
        // On pull-to-refresh the presenter reloads the start data, and onStartDataLoaded sees
        // isRefreshing, stops the spinner and clears the adapter before refilling it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications).setOnRefreshListener {
            presenter.reloadStartData()
        }
    }

    /**
     * The REQUEST_NEW_POST result is handled in onActivityResult by a full reload.
     */
    fun openNewPost() {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on FAB")
        val intent = EditPostActivity.createPost(context = requireContext())
        startActivityForResult(intent, REQUEST_NEW_POST)
    }

    override fun onPostClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on post")
        // The position must point at a Post; indexes 0 and 1 normally hold the stories row and the
        // feed type, so the cast only fits post rows.
        val post = adapter.items[position] as Post
        startPostActivity(post)
    }

    override fun onRepostClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost")
        val post = adapter.items[position] as Post
        // For a repost, the shared post is the first entry of sharedMessages.data, so the list
        // must not be empty.
        startPostActivity(post.sharedMessages.data[0])
    }

    /**
     * Opening the post for a result lets onActivityResult remove the post or refresh it after the
     * screen closes.
     */
    private fun startPostActivity(post: Post) {
        startActivityForResult(
            PublicationActivity.createIntent(requireActivity(), id = post.id),
            REQUEST_PUBLICATION
        )
    }

    override fun onRepostGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost group")
        val post = adapter.items[position] as Post
        // Nothing is opened when the reposted post has no group or the group has no id.
        post.sharedMessages.data[0].group?.id?.let { startGroupActivity(it) }
    }

    override fun onGroupClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on group")
        val post = adapter.items[position] as Post
        post.group?.id?.let { startGroupActivity(it) }
    }

    private fun startGroupActivity(groupId: Long) {
        startActivity(
            GroupActivity.createIntent(
                context = requireActivity(),
                groupId = groupId
            )
        )
    }

    /**
     * The layout manager is set in initRVOnViewCreated, so the non-null assertion holds once the
     * view has been created.
     */
    override fun scrollToPos(position: Int) {
        val recycler = requireView().findViewById<RecyclerView>(R.id.rvPublications)
        recycler.layoutManager!!.scrollToPosition(position)
    }

    override fun onWikiClick(wikiShort: AttachedWikiesShort) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on wiki")
        startActivity(
            WikiActivity.createIntent(
                context = requireActivity(),
                wikiId = wikiShort.id,
                title = wikiShort.name
            )
        )
    }

    /**
     * The presenter changes the vote and later reports back through changePollVotesCount with the
     * same manager, position and repost flag.
     */
    override fun onPollOptionClick(
        clickedItem: Any,
        optionIndex: Int,
        adapterPosition: Int,
        pollOptionsManager: PollOptionsManager,
        isRepost: Boolean
    ) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on poll option")
        val post = adapter.items[adapterPosition] as Post
        presenter.changeVoteState(
            post,
            clickedItem,
            optionIndex,
            adapterPosition,
            pollOptionsManager,
            isRepost
        )
    }

    override fun changePollVotesCount(
        pollOptionsManager: PollOptionsManager,
        adapterPosition: Int,
        post: Post,
        isRepost: Boolean
    ) {
        // The poll manager updates the item at adapterPosition in the adapter itself.
        pollOptionsManager.changePollVotesCount(adapter, adapterPosition, post, isRepost)
    }

    override fun onAddEventToCalendarClick(position: Int) {
        val post = adapter.items[position] as Post
        // Posts without event data do nothing when the calendar button is clicked.
        post.eventData?.let {
            startActivity(EventToCalendarIntentCreator.createIntent(it))
        }
    }



    /**
     * A popup lists four feed types, labelled by their toString text. Each item calls
     * reloadPublications, which ignores the type already shown, and returns true to mark the click
     * as handled.
     */
    private fun onFeedTypeClick(view: View) {
        PopupMenu(requireActivity(), view, Gravity.RIGHT).apply {
            menu.add(PublicationsType.RECOMMENDED.toString()).setOnMenuItemClickListener {
                reloadPublications(PublicationsType.RECOMMENDED)
                true
            }

            menu.add(PublicationsType.MY.toString()).setOnMenuItemClickListener {
                reloadPublications(PublicationsType.MY)
                true
            }

            menu.add(PublicationsType.ALL.toString()).setOnMenuItemClickListener {
                reloadPublications(PublicationsType.ALL)
                true
            }

            menu.add(PublicationsType.FOLLOWING.toString()).setOnMenuItemClickListener {
                reloadPublications(PublicationsType.FOLLOWING)
                true
            }
            show()
        }
    }


    /**
     * Replaces index 0 in place, so a stories item must already be there, as onStartDataLoaded
     * places it for online data.
     */
    override fun loadSourcesAndStories(
        sources: List<AnnouncementSource>?,
        stories: List<Announcement>?
    ) {
            val item = StoriesDelegate.Item(stories, sources)
            adapter.replace(item, 0)
    }

    private fun getStoriesDelegateItem(sources: List<AnnouncementSource>?, stories: List<Announcement>?): StoriesDelegate.Item {
        return StoriesDelegate.Item(stories, sources)
    }

    /**
     * Opens the author of the post at this position. The overload below takes user info directly.
     */
    override fun onUserClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on user")
        val post = adapter.items[position] as Post
        startUserProfileActivity(post.author.id)
    }

    override fun onUserClick(user: Post.UserShortInfo) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on user")
        startUserProfileActivity(user.id)
    }

    private fun startUserProfileActivity(userId: Long) {
        startActivity(UserProfileActivity.createIntent(requireActivity(), userId))
    }

    /**
     * The profile shown is that of the reposted post's author, not the author of the repost.
     */
    override fun onRepostUserClick(position: Int) {
        val post = adapter.items[position] as Post
        startActivity(UserProfileActivity.createIntent(requireActivity(), post.sharedMessages.data[0].author.id))
    }

    /**
     * Choosing the current type does nothing. Any other type keeps only index 0, the stories row,
     * and drops the rest of the list, including the type selector at index 1.
     * updatePublicationsType or the next start data adds a selector back.
     */
    private fun reloadPublications(publicationsType: PublicationsType) {
        if (publicationsType == presenter.publicationsType) return

        switchToLoad()
        resetAdapter(startDataReloaded = false)
        presenter.handlePublicationsTypeUpdate(publicationsType)
    }

    private fun createItemDivider() = ItemDividerDecorator(
        ContextCompat.getColor(requireContext(), R.color.gray_divider),
        verticalSpacing = DimensionUtils.getDp(10F),
        outsetsRect = Rect(0, DimensionUtils.getDp(5F), 0, DimensionUtils.getDp(5F))
    )

    /**
     * Start data can arrive twice, first from the stored copy (isOffline) and then from the
     * server. For example, with an empty list the offline call appends only posts. The later
     * online call wipes them, adds stories at 0 and the type at 1, then appends the posts. Any
     * exception, such as requireView failing with no view, is logged and shown as a toast.
     */
    override fun onStartDataLoaded(
        user: User,
        publications: List<Post>,
        publicationsType: PublicationsType,
        sources: List<AnnouncementSource>?,
        stories: List<Announcement>?,
        isOffline: Boolean
    ) {
        try {
            if (requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications).isRefreshing) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.srlPublications).isRefreshing = false
                resetAdapter(startDataReloaded = true)
            }

            // myUserId is set before any post is added, so the posts are bound with the current
            // user's id.
            publicationsDelegate.myUserId = user.id
            // The stored copy only fills an empty list: after the server's start data it would add
            // the same posts a second time
            if (isOffline && !adapter.isEmpty()) return

                if(!isOffline) {
                    // Header items from an earlier online load are removed first, then
                    // resetAdapter clears everything that remains.
                    clearPreviouslyAdded()
                    // The posts of the stored copy go too: the server's start data replaces them
                    resetAdapter(startDataReloaded = true)
                    val storiesItem = getStoriesDelegateItem(sources, stories)
                    adapter.add(storiesItem, 0)
                    adapter.add(publicationsType, 1)
                    Timber.i("Setting stories and type")
                }

                // This also hides the paging indicator and switches from the loading state to the
                // list.
                showMorePublications(publications)


        } catch (error: Exception) {
            Timber.i("Some error happened")
            Timber.e(error)
            Toast.makeText(context, error.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Removes the stories row and the item after it, which is the type selector. Index 0 is
     * removed twice because the list shifts after each removal. A list that holds only offline
     * posts is left as it is.
     */
    private fun clearPreviouslyAdded() {
        if (!(adapter.items.size > 0)) return

        if (adapter.items[0] is StoriesDelegate.Item) {
            adapter.remove(0)
            adapter.remove(0)
        }
    }

    /**
     * Keeps a single type item at index 1. For example, [stories, typeA, p1] becomes [stories,
     * typeB, p1]. If index 1 holds something else, the new type is inserted in front of it.
     */
    override fun updatePublicationsType(publicationsType: PublicationsType) {
        if(adapter.items.size > 1)
            if(adapter.items[1] is PublicationsType)
                adapter.remove(1)

        adapter.add(publicationsType, 1)
    }

    /**
     * The menu is built on each click. The three share entries are always present, while edit and
     * delete depend on presenter checks of the post.
     */
    override fun onItemMenuClick(view: View, position: Int) {
        PopupMenu(requireActivity(), view, Gravity.RIGHT).apply {
            val post = adapter.items[position] as Post
            menu.add(getString(R.string.publication_share)).setOnMenuItemClickListener {
                startActivityForResult(GroupListActivity.forRepostInGroup(requireActivity(), post.id), REQUEST_SHARE_POST)
                true
            }

            menu.add(getString(R.string.publication_share_to_chat)).setOnMenuItemClickListener {
                // The chat share sends a link made from the base URL, the "/UserItems/Details/"
                // path and the post id.
                val url = settings.baseUrl + "/UserItems/Details/" + post.id
                startActivity(getSharingChatIntent(requireContext(),url))
                true
            }

            menu.add(getString(R.string.publication_share_somewhere_else)).setOnMenuItemClickListener {
                val url = settings.baseUrl + "/UserItems/Details/" + post.id
                val sendIntent =
                    Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, url)
                        type = "text/plain"
                    }
                // A chooser with a null title lets the user pick any app that accepts plain text.
                val shareIntent = Intent.createChooser(sendIntent, null)
                startActivity(shareIntent)
                true
            }

            if (presenter.isEditablePost(post)) {
                menu.add(getString(R.string.publication_edit)).setOnMenuItemClickListener {
                    val intent = EditPostActivity.editPost(requireContext(), post.id)
                    startActivityForResult(intent, REQUEST_EDIT_POST)
                    true
                }
            }
            if (presenter.isAuthorMyUser(post)) {
                menu.add(getString(R.string.publication_delete)).setOnMenuItemClickListener {
                    AlertDialog.Builder(requireActivity())
                        .setMessage(R.string.publication_delete_question)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                            presenter.deletePublication(post.id, position)
                        }
                        .show()
                    true
                }
            }
            show()
        }
    }

    override fun onLikeClick(position: Int) {
        val post = adapter.items[position] as Post
        presenter.changeLikeState(post, position)
    }

    override fun changePost(adapterPos: Int, post: Post) {
        // Positions outside 0 until itemCount are ignored, including the -1 produced by indexOf in
        // onActivityResult when a post is not in the list.
        if (adapterPos < adapter.itemCount && adapterPos > -1) adapter.replace(post, adapterPos)
    }

    override fun deletePublication(adapterPos: Int) {
        adapter.remove(adapterPos)
    }

    override fun onFileAttachmentClick(attachment: Attachment) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on fileAttachment")
        attachmentRouter.process(requireContext(), attachment)
    }

    /**
     * Reached only through the generated downloadFileWithPermissionCheck once both storage
     * permissions are granted.
     */
    @NeedsPermission(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun downloadFile(attachment: Attachment) {
        Amplitude.getInstance().logEvent("MainPublicationsList: download file")
        // Attachments without a URL are skipped without a message. Otherwise the queue toast is
        // shown and the presenter starts the download.
        attachment.url?.let {
            requireActivity().toast(getString(R.string.file_download_added_queue, attachment.name))
            presenter.downloadFile(it, attachment.name)
        }
    }

    /**
     * Called when the user refuses the storage permission request; it only shows an explanation
     * toast.
     */
    @OnPermissionDenied(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onDeniedForAttachFile() {
        requireActivity().toast(R.string.publications_alert_permission_explanation_storage)
    }

    /**
     * Once the user has chosen never to be asked again, the permission can only be granted in
     * system settings, so the dialog offers a button that opens them.
     */
    @OnNeverAskAgain(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onNeverForFileRead() {
        AlertDialog.Builder(requireActivity())
            .setMessage(getString(R.string.publications_alert_permission_explanation_storage))
            .setPositiveButton(getString(R.string.permissions_alert_open_settings)) { _, _ ->
                ContextUtils.openAppSettings(requireContext())
            }
            .setCancelable(true)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Attachments without image data are dropped. Each kept image must have a non-null large URL,
     * and pos is passed on as the starting index.
     */
    override fun onImageAttachmentClick(images: List<Attachment>, pos: Int) {
        val data = images.mapNotNull { attachment ->
            attachment.image?.let {
                FullscreenData(
                    imageUri = it.urlLarge!!,
                    thumbnail = it.urlSmall
                )
            }
        }
        startActivity(FullScreenActivity.createIntent(requireContext(), data, pos))
    }

    /**
     * The full-screen viewer gets a list of one image and starts at index 0; posts without
     * announcement images do nothing.
     */
    override fun onAnnouncementImageClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on announcement image")
        val post = adapter.items[position] as Post
        post.announcementImages?.let {
            val data = arrayListOf(
                FullscreenData(
                    imageUri = it.largeImage!!,
                    thumbnail = it.smallImage
                )
            )
            startActivity(FullScreenActivity.createIntent(requireContext(), data, 0))
        }
    }

    /**
     * Same as above, but uses the announcement images of the reposted post,
     * sharedMessages.data[0].
     */
    override fun onRepostAnnouncementImageClick(position: Int) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on repost announcement")
        val post = adapter.items[position] as Post
        val repost = post.sharedMessages.data[0]
        repost.announcementImages?.let {
            val data = arrayListOf(
                FullscreenData(
                    imageUri = it.largeImage!!,
                    thumbnail = it.smallImage
                )
            )
            startActivity(FullScreenActivity.createIntent(requireContext(), data, 0))
        }
    }

    /**
     * Used both for the first page from onStartDataLoaded and for later pages. It hides the paging
     * indicator, appends the posts, refreshes the whole list and shows the main view.
     */
    override fun showMorePublications(publications: List<Post>) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on show more")
        paginationListener.hideProgressIndicator()
        adapter.addAll(publications)
        adapter.notifyDataSetChanged()
        switchToMain()
    }

    /**
     * Any result other than RESULT_OK is ignored for every request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_PUBLICATION -> {
                // может либо измениться количество лайков, либо удалиться
                val isPostDeleted = PublicationActivity.unpackIsPostDeleted(data) ?: false
                val postId = PublicationActivity.unpackPostId(data)
                // find returns null when the post is gone, and indexOf(null) then gives -1, so a
                // missing post is neither removed nor located.
                val itemPos = adapter.items.indexOf(adapter.items.find { it is Post && it.id == postId })
                if (isPostDeleted) { if (itemPos > -1) adapter.remove(itemPos) }
                else presenter.changeClosedPublication(postId ?: -1, itemPos)
            }
            // A new post, a share into a group or a group-list result all reload the whole feed.
            REQUEST_GROUP_LIST, REQUEST_NEW_POST, REQUEST_SHARE_POST-> {
                reloadAction()
            }
            REQUEST_EDIT_POST -> {
                val postId = EditPostActivity.unpackPostId(data)
                val itemPos = adapter.items.indexOf(adapter.items.find { it is Post && it.id == postId })
                // The edited post is found by id in the same way, and the presenter refreshes it
                // at that position.
                presenter.changeClosedPublication(postId ?: -1, itemPos)
            }
            // The viewer returns a step in EXTRA_GO_TO: 1 means next, -1 means previous, and 0
            // (also used when the extra is missing) only marks items as viewed. The target index
            // is lastClickAnnouncementPosition plus the step. Any failure, such as null data, a
            // missing stories row or an index outside a list, is logged and the navigation stops.
            REQUEST_VIEW_ANNOUNCEMENT -> {
                try {
                val goto = data!!.getIntExtra("EXTRA_GO_TO", 0)
                Timber.i("I have catched onActivityResult, direction $goto")
                val item = adapter.getItem(0) as StoriesDelegate.Item
                val clickedPostion = lastClickAnnouncementPosition + goto

                // A single announcement is marked viewed even when the step is 0; a source's
                // announcements are all marked viewed only when moving forward.
                if(isAnnouncementClick){
                    item.announcements!![lastClickAnnouncementPosition].isViewed = true
                    Timber.i("Last clicked announcement: $lastClickAnnouncementPosition")
                } else if(!isAnnouncementClick && goto == 1){
                    item.sources!![lastClickAnnouncementPosition].
                    announcements.forEach { it.isViewed = true }
                }

                // The updated item is replaced and redrawn so that the viewed state shows in the
                // stories row.
                adapter.replace(item, 0)
                adapter.notifyItemChanged(0)


                // Stepping back from the first single announcement leaves the viewer closed.
                if(goto == -1 && lastClickAnnouncementPosition == 0 && isAnnouncementClick) return

                if(goto == 1) {
                    // When sources is null the fallback of -2 never equals a position, so this
                    // early return only happens when the position equals the sources count.
                    if (lastClickAnnouncementPosition == (item.sources?.size?: -2) && !isAnnouncementClick)
                        return
                }

                // move to the next announcement or source
                if(goto == 1){
                    Timber.i("Checking for moving to the next")
                    // After the last single announcement the viewer continues with the first
                    // source; for example, with 4 announcements and position 3 it opens sources[0]
                    // and switches to source mode.
                    if(isAnnouncementClick && lastClickAnnouncementPosition == (item.announcements?.size?:-1)-1
                        && item.sources !=null
                    ){
                        lastClickAnnouncementPosition = 0
                        isAnnouncementClick = false
                         val announcements = item.sources!![0].announcements
                        startActivityForResult( AnnouncementViewActivity.toAnnouncementsList(announcements, requireContext()),
                            REQUEST_VIEW_ANNOUNCEMENT)
                        return
                    }

                    // With 4 announcements and position 1, clickedPostion is 2, so
                    // announcements[2] opens next.
                    if(isAnnouncementClick && lastClickAnnouncementPosition<(item.announcements?.size?:-1)-1) {
                        lastClickAnnouncementPosition = clickedPostion
                        isAnnouncementClick = true
                        val announcement = item.announcements!![clickedPostion]
                        startActivityForResult(AnnouncementViewActivity.toSingleAnnouncement(announcement, requireContext()),
                            REQUEST_VIEW_ANNOUNCEMENT
                        )
                        return
                    }

                            // With 3 sources and position 0, sources[1] opens; at position 2, the
                            // last source, nothing opens.
                            if(!isAnnouncementClick && lastClickAnnouncementPosition<(item.sources?.size?:-1)-1) {
                                lastClickAnnouncementPosition = clickedPostion
                                isAnnouncementClick = false
                                val announcements = item.sources!![clickedPostion].announcements
                                startActivityForResult( AnnouncementViewActivity.toAnnouncementsList(announcements, requireContext()),
                                    REQUEST_VIEW_ANNOUNCEMENT)
                            }
                }
                 else if(goto == -1){
                    // move to the previous announcement or source
                    if(!isAnnouncementClick && lastClickAnnouncementPosition == 0 && item.announcements !=null) {
                        lastClickAnnouncementPosition = item.announcements!!.size-1
                        isAnnouncementClick = true
                        val announcement = item.announcements!![item.announcements!!.size -1]
                        startActivityForResult( AnnouncementViewActivity.toSingleAnnouncement(announcement, requireContext()),
                            REQUEST_VIEW_ANNOUNCEMENT)
                    }
                    else if(!isAnnouncementClick && lastClickAnnouncementPosition>0 ) {
                        lastClickAnnouncementPosition = clickedPostion
                        isAnnouncementClick = false
                        val announcements = item.sources!![clickedPostion].announcements
                        startActivityForResult( AnnouncementViewActivity.toAnnouncementsList(announcements, requireContext()),
                            REQUEST_VIEW_ANNOUNCEMENT)
                    }
                    else if(isAnnouncementClick) {
                        lastClickAnnouncementPosition = clickedPostion
                        isAnnouncementClick = true
                        val announcement = item.announcements!![clickedPostion]
                        startActivityForResult(AnnouncementViewActivity.toSingleAnnouncement(announcement, requireContext()),
                            REQUEST_VIEW_ANNOUNCEMENT)
                    }
                }

            } catch(error: java.lang.Exception){
                Timber.e(error)
            }
        }
        }
    }

    /**
     * The presenter is stopped before the fragment is destroyed, so it has no work running against
     * a destroyed View.
     */
    override fun onDestroy() {
        presenter.stop()
        super.onDestroy()
    }
    // region startDataLoaded
    private fun resetAdapter(startDataReloaded: Boolean) {
        // The pagination state is reset in both cases so that paging can start again from the new
        // list.
        paginationListener.resetState()
        if (startDataReloaded) {
            adapter.clear()
        } else {
            (adapter.itemCount - 1 downTo 1).forEach { adapter.remove(it) }
        }
    }

    /**
     * Shows the loading state, clears the whole list and asks the presenter for fresh start data.
     */
    override fun reloadAction() {
        switchToLoad()
        resetAdapter(startDataReloaded = true)
        presenter.reloadStartData()
    }

    /**
     * The error text goes into the shared message view before switching to the error state.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    /**
     * The empty state reuses the error message view with fixed text.
     */
    override fun showEmpty() {
        tvErrorMessage.text = "Ничего не найдено"
        switchToEmpty()
    }
    // endregion

    override fun onFabClick(fabView: View) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on FAB")
        val intent = EditPostActivity.createPost(context = requireContext())
        startActivityForResult(intent, REQUEST_EDIT_POST)
    }


    override fun onBadgeClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on badge")
        val post = adapter.items[position] as Post
        // The badge comes from the reposted post or from the post itself, depending on isRepost,
        // and must be non-null.
        val badgeId = if (isRepost) post.sharedMessages.data[0].attachedBadge!!.id
        else post.attachedBadge!!.id
        startActivity(RewardInfoActivity.createIntent(requireActivity(), badgeId))
    }

    override fun onLinkClick(position: Int, isRepost: Boolean) {
        Amplitude.getInstance().logEvent("MainPublicationsList: clicked on link")
        val post = adapter.getItem(position) as Post
        val attachedLink = if (isRepost) post.sharedMessages.data[0].attachedLink else post.attachedLink
        // Nothing opens when the post has no link or the link has no URL.
        attachedLink?.url?.let {
            ContextUtils.showBrowserLink(requireContext(), it)
        }
    }

    /**
     * Called by the presenter to clear the expanded read-more state held by the publication
     * delegate.
     */
    override fun clearReadMoreStates() {
        publicationsDelegate.clearViewMoreStates()
    }

    /**
     * The receiver is registered here and unregistered in onStop, so it only receives
     * download-complete broadcasts while the fragment is started.
     */
    override fun onStart() {
        setBroadcastReceiver()
        super.onStart()
    }

    override fun onStop() {
        requireContext().unregisterReceiver(downloadCompleteReceiver)
        super.onStop()
    }

    private fun setBroadcastReceiver() {
        val downloadCompleteIntentFilter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        requireContext().registerReceiver(downloadCompleteReceiver, downloadCompleteIntentFilter)
    }

    /**
     * Each request code is distinct, so onActivityResult can tell which screen returned.
     */
    companion object {
        private const val REQUEST_PUBLICATION = 99
        private const val REQUEST_EDIT_POST = 300
        private const val REQUEST_GROUP_LIST = 200
        private const val REQUEST_SHARE_POST = 400
        private const val REQUEST_NEW_POST = 500
        private const val REQUEST_VIEW_ANNOUNCEMENT = 100

        fun newInstance() = MainPublicationsListFragment()

        /**
         * Builds an explicit intent to the messenger app's share activity, whose class name is the
         * messenger package followed by ".share.ShareActivity", and puts the text in EXTRA_TEXT.
         */
        fun getSharingChatIntent(context: Context, text: String): Intent {
            val intent = Intent()
            val settings = Injection.provideNetworkSettings(context)
            val messengerPackage = MessengerRepository.getMessengerPackage(context, settings)
            intent.component =
                ComponentName(messengerPackage, "$messengerPackage.share.ShareActivity")
            intent.putExtra(Intent.EXTRA_TEXT, text)

            return intent
        }
    }
}
