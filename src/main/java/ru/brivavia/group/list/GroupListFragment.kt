/*
 * Shows a paged list of groups whose tap action is fixed at creation by the one mode flag a
 * companion factory puts into the arguments: open the group, return it as a publish target, repost
 * a post into it, or share carried content into it. onCreate builds a GroupListPresenter with that
 * mode and the fragment acts as its View, so presenter callbacks fill a DelegationAdapter page by
 * page through InfiniteScrollListener, and the toggle tbGroups switches sets by clearing the
 * adapter and loading again. Searching uses the host activity's MaterialSearchView; typed or
 * spoken queries go to the presenter's autocomplete and suggestions land in SearchViewAdapter.
 * Child screens are started with the companion's request codes, and onActivityResult reloads the
 * list, passes an OK result to the host, or finishes it.
 */
package ru.brivavia.group.list

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.amplitude.api.Amplitude
import com.search.material.library.MaterialSearchView

import kotlinx.android.synthetic.main.fragment_groups.*

import org.jetbrains.anko.toast

import ru.brivavia.base.BaseFragment
import ru.brivavia.base.BaseSearchListener
import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.OnBackPressedListener
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.pagination.InfiniteScrollListener
import ru.brivavia.base.pagination.LoadMoreDelegate
import ru.brivavia.base.states.LoadState
import ru.brivavia.base.states.ViewCrossFadeAnimator
import ru.brivavia.base.states.addLoadAndErrorViews
import ru.brivavia.group.GroupActivity
import ru.brivavia.group.list.bottom.GroupBottomSheet
import ru.brivavia.group.modify.ModifyGroupActivity
import ru.brivavia.internal.di.Injection
import ru.brivavia.main.post.EditPostActivity
import ru.team.R

/**
 * One instance is the listener for the presenter, the list rows, the bottom sheet, the toggle, the
 * search box and back presses, so each of those reports here.
 */
class GroupListFragment : BaseFragment(), LoadState, GroupButtonToggle.StateChangeListener, GroupListPresenter.View,
        GroupDelegate.Callback, GroupBottomSheet.Callback, BaseSearchListener.SearchEventListener, OnBackPressedListener {

    /**
     * Read through the synthetic view binding, so it only resolves while the fragment has a view.
     */
    override val mainView: View
        get() = rvGroups
    override lateinit var viewCrossFadeAnimator: ViewCrossFadeAnimator
    override lateinit var tvErrorMessage: TextView

    private lateinit var searchView: MaterialSearchView
    private lateinit var searchViewAdapter: SearchViewAdapter

    private lateinit var presenter: GroupListPresenter
    private lateinit var paginationListener: InfiniteScrollListener
    /**
     * A var because initRecyclerView swaps in a new adapter each time the view is rebuilt.
     */
    private var adapter = DelegationAdapter()
    /**
     * Stays -1 unless the arguments carry EXTRA_POST_ID, which only forRepostInGroup sets;
     * repostInGroup passes it on.
     */
    private var postId = -1L
    /**
     * Holds the trimmed text of the last query sent, so doSearch can drop repeats that were not
     * submitted.
     */
    private var lastSearchQuery = ""
    /**
     * Non-null only between showProgress and hideProgress.
     */
    private var progressDialog: ProgressDialog? = null

    /**
     * The keys are tested in a fixed order and the first match wins; every factory sets exactly
     * one of them. Arguments holding none of these keys throw, and missing arguments fail at the
     * !! call.
     */
    private fun prepareGroupClickType(): GroupListPresenter.GroupClickType {
        return when {
            arguments!!.containsKey(EXTRA_IS_FOR_OPEN_GROUP) ->
                GroupListPresenter.GroupClickType.NEED_OPEN_GROUP
            arguments!!.containsKey(EXTRA_IS_FOR_PUBLISH_IN_GROUP) ->
                GroupListPresenter.GroupClickType.NEED_PUBLISH_IN_GROUP
            arguments!!.containsKey(EXTRA_IS_FOR_REPOST_IN_GROUP) ->
                GroupListPresenter.GroupClickType.NEED_REPOST_IN_GROUP
            arguments!!.containsKey(EXTRA_IS_FOR_SHARE_IN_GROUP) ->
                GroupListPresenter.GroupClickType.NEED_SHARE_IN_GROUP
            else ->
                throw IllegalArgumentException("wrong GroupClickType")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps the loaded items across view recreation. onViewCreated
        // relies on this to skip reloading a list that is already filled.
        retainInstance = true
        setHasOptionsMenu(true)
        // Only the repost factory sets this key; in other modes postId keeps -1.
        if (arguments!!.containsKey(EXTRA_POST_ID)) {
            postId = arguments!!.getLong(EXTRA_POST_ID)
        }
        act.onBackPressedListener = this
        // Runs once per fragment instance; because the instance is retained, the presenter and its
        // mode outlive view recreation.
        presenter = GroupListPresenter(this, prepareGroupClickType(),
                Injection.provideLoadAllGroups(activity!!),
                Injection.provideLoadMyGroups(context!!),
                Injection.provideChangeJoinGroup(activity!!),
                Injection.provideGroupAutoComplete(activity!!),
                Injection.uiScheduler)
        // Must follow the presenter's creation, since it writes the share payload into it.
        checkForSharing()
    }

    /**
     * Each payload field becomes null when its key is absent; each share factory sets only one
     * key, so normally at most one field is non-null.
     */
    private fun checkForSharing() {
        arguments!!.let {
            presenter.documentContent = it.getParcelable(EXTRA_PUBLISH_DOCUMENT)
            presenter.multipleDocumentContent = it.getParcelableArrayList(EXTRA_PUBLISH_DOCUMENTS)
            presenter.imageContent = it.getParcelable(EXTRA_PUBLISH_IMAGE)
            presenter.multipleImageContent = it.getParcelableArrayList(EXTRA_PUBLISH_IMAGES)
            presenter.textPlainContent = it.getString(EXTRA_PUBLISH_TEXT)
            presenter.videoContent = it.getParcelable(EXTRA_PUBLISH_VIDEO)
            presenter.multipleVideoContent = it.getParcelableArrayList(EXTRA_PUBLISH_VIDEOS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException unless the host activity implements
        // MaterialSearchViewProvider.
        searchView = (activity as MaterialSearchViewProvider).materialSearchView
        // A retained instance may now be attached to a new activity, so register with it too.
        act.onBackPressedListener = this
        initCrossFadeAnimator()
        addLoadAndErrorViews(context!!)
        // Syncs the presenter with the toggle's current state before any load, so the first page
        // matches the visible toggle.
        presenter.setGroupState(tbGroups.curState)
        tbGroups.stateChangeListener = this
        initRecyclerView()
        // After the view is recreated, the rebuilt adapter still holds the items, and loading again
        // would duplicate them. Loading starts only when the list is empty.
        if (adapter.isEmpty()) {
            switchToLoad(true)
            presenter.start()
        }
        setupFab()
        setupSearchView()
    }

    /**
     * Only open-group mode shows the add button; the picker modes hide it.
     */
    private fun setupFab() {
        arguments!!.let {
            if (it.containsKey(EXTRA_IS_FOR_OPEN_GROUP)) {
                fab.show()
                fab.setOnClickListener(object : View.OnClickListener {
                    // Kept per listener; a new one is made each time setupFab runs.
                    private var notClicked = true

                    // Ignore repeated taps until the debounce delay has passed
                    override fun onClick(view: View) {
                        if (notClicked) {
                            notClicked = false
                            Amplitude.getInstance().logEvent("GroupList: clicked on FAB")
                            startActivityForResult(ModifyGroupActivity.create(context!!), REQUEST_ADD_GROUP)
                            // Re-enables taps after DEFAULT_DELAY_MS, so a double tap inside that
                            // time starts ModifyGroupActivity only once.
                            view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                        }
                    }
                })
            } else {
                fab.hide()
            }
        }
    }

    /**
     * Back closes an open search first and reaches the activity only when search is closed.
     */
    override fun onBackPressed() {
        if (searchView.isSearchOpen) {
            searchView.closeSearch()
        } else {
            act.makeBackPressed()
        }
    }

    /**
     * Runs on each onViewCreated, replacing the adapter and listeners on the activity's shared
     * search view.
     */
    private fun setupSearchView() {
        searchView.visibility = View.VISIBLE
        // A tapped suggestion follows the same onGroupClick path as a list row, so the fragment's
        // mode applies to it.
        searchViewAdapter = SearchViewAdapter(context!!) { position ->
            onGroupClick(searchViewAdapter.getItem(position) as GroupViewModel)
        }
        searchView.setAdapter(searchViewAdapter)
        // BaseSearchListener calls doSearch on this fragment with the query and whether it was
        // submitted.
        searchView.setOnQueryTextListener(BaseSearchListener(this))
        searchView.setOnSearchViewListener(object: MaterialSearchView.SearchViewListener {
            override fun onSearchViewClosed() {
                //do nothing
            }

            override fun onSearchViewShown() {
                //do nothing
            }

            override fun onVoiceClicked() {
                Amplitude.getInstance().logEvent("GroupList: searching with voice")
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.hint_prompt))
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                // The spoken result comes back in onActivityResult under SPEECH_REQUEST_CODE.
                startActivityForResult(intent, SPEECH_REQUEST_CODE)
            }
        })
    }

    /**
     * List rows and search suggestions both reach the presenter through here with the same logged
     * event.
     */
    private fun onGroupClick(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on group")
        presenter.onGroupClick(group)
    }

    override fun goToGroup(groupId: Long) {
        // The removal flag in the returned result is read under REQUEST_OPEN_GROUP.
        startActivityForResult(GroupActivity.createIntent(activity!!, groupId), REQUEST_OPEN_GROUP)
    }

    /**
     * Returns the picked group to whoever started the host activity, then finishes it; the caller
     * must read the same literal extra keys.
     */
    override fun publishInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on publish")
        activity?.run {
            setResult(Activity.RESULT_OK, Intent().apply {
                putExtra("extra.GROUP_ID", group.id)
                putExtra("extra.GROUP_NAME", group.title)
            })
        }
        activity?.run { finish() }
    }

    override fun repostInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on repost")
        // An OK result from this screen finishes the host with RESULT_OK under REQUEST_REPOST.
        startActivityForResult(EditPostActivity.sharePost(context!!, postId, group.id, group.title),
                REQUEST_REPOST)
    }

    override fun shareInGroup(group: GroupViewModel) {
        Amplitude.getInstance().logEvent("GroupList: clicked on share")
        // The branch order sets priority: text, image, images, video, videos, document, documents,
        // else an empty new post. For example, forPublishInGroupImages leaves only
        // multipleImageContent non-null, so shareImages is chosen.
        val intent = when {
            presenter.textPlainContent != null ->
                EditPostActivity.shareText(context!!, group.id, group.title, presenter.textPlainContent!!)
            presenter.imageContent != null ->
                EditPostActivity.shareImage(context!!, group.id, group.title, presenter.imageContent!!)
            presenter.multipleImageContent != null ->
                EditPostActivity.shareImages(context!!, group.id, group.title, presenter.multipleImageContent!!)
            presenter.videoContent != null ->
                EditPostActivity.shareVideo(context!!, group.id, group.title, presenter.videoContent!!)
            presenter.multipleVideoContent != null ->
                EditPostActivity.shareVideos(context!!, group.id, group.title, presenter.multipleVideoContent!!)
            presenter.documentContent != null ->
                EditPostActivity.shareDocument(context!!, group.id, group.title, presenter.documentContent!!)
            presenter.multipleDocumentContent != null ->
                EditPostActivity.shareDocuments(context!!, group.id, group.title, presenter.multipleDocumentContent!!)
            else ->
                EditPostActivity.createPost(context!!, group.id, group.title)
        }
        // On OK only the host's result is set; the host stays open.
        startActivityForResult(intent, REQUEST_NEW_POST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any non-OK result is dropped for every request code, including a cancelled voice search.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // Adding or editing a group reloads the whole list from the first page.
            REQUEST_EDIT_GROUP, REQUEST_ADD_GROUP -> reloadData()
            REQUEST_NEW_POST -> activity!!.setResult(Activity.RESULT_OK)
            REQUEST_OPEN_GROUP -> {
                val isGroupRemoved = GroupActivity.unpackGroupRemoved(data)
                // unpackGroupRemoved may give null; only an explicit true reloads, and only while
                // My Groups is shown, so other lists keep their items.
                if (isGroupRemoved != null && isGroupRemoved) {
                    if (presenter.isMyGroupsShowed()) {
                        reloadData()
                    }
                }
            }
            REQUEST_REPOST -> {
                // A finished repost closes the host with RESULT_OK.
                activity!!.setResult(Activity.RESULT_OK)
                activity!!.finish()
            }
            SPEECH_REQUEST_CODE -> {
                data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.let {
                    // An empty result list or an empty first string is ignored; the first match
                    // fills the box without submitting, which starts a fresh doSearch.
                    if ((it.size > 0) && (!TextUtils.isEmpty(it[0]))) {
                        searchView.setQuery(it[0], false)
                    }
                }
            }
        }
    }

    /**
     * Submitting clears focus and always searches; unsubmitted text is searched only if its
     * trimmed form changed.
     */
    override fun doSearch(query: String, isSubmit: Boolean) {
        Amplitude.getInstance().logEvent("GroupList: searching")
        if (isSubmit)  {
            searchView.clearFocus()
        }
        // Example: after "cats", typing "cats " trims to "cats" and returns with no request;
        // submitting "cats" still runs.
        if (query.trim() == lastSearchQuery && !isSubmit){
            return
        }
        lastSearchQuery = query.trim()
        searchView.showProgress()
        // The untrimmed query goes to the presenter; progress is hidden by this callback and again
        // in onAutoCompleteGroupLoaded.
        presenter.groupAutoComplete(query) {
            searchView.hideProgress()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.group_list_menu, menu)
        // Binding the search view to this item lets the menu item open it.
        val item = menu.findItem(R.id.action_search)
        searchView.setMenuItem(item)
    }

    private fun initRecyclerView() {
        // Delegates hold the current activity, so the adapter is rebuilt for each view with the loaded items.
        val items = adapter.items.toList()
        adapter = DelegationAdapter()
        adapter.delegatesManager
                .addDelegate(GroupDelegate(context!!, this))
                .addDelegate(LoadMoreDelegate())
        adapter.addAll(items)
        rvGroups.layoutManager = LinearLayoutManager(context)
        rvGroups.adapter = adapter
        // The lambda reads paginationListener, which is assigned before any scroll can invoke it;
        // each new page shows the footer and asks the presenter for that page.
        paginationListener = InfiniteScrollListener(rvGroups, adapter) { nextPage ->
            paginationListener.showProgressIndicator()
            presenter.loadGroups(nextPage)
        }
        rvGroups.addOnScrollListener(paginationListener)
    }

    /**
     * Clears rows and resets page tracking before reloadGroups, so the first page is not appended
     * after stale rows.
     */
    private fun reloadData() {
        adapter.clear()
        paginationListener.resetState()
        switchToLoad(false)
        presenter.reloadGroups()
    }

    override fun showProgress() {
        // Indeterminate and not cancellable, so it stays up until hideProgress dismisses it.
        progressDialog = ProgressDialog.show(context, null, getString(ru.brivavia.R.string.data_loading_message), true, false)
    }

    override fun hideProgress() {
        // Safe to call with no dialog shown; clearing the field lets the next showProgress start
        // fresh.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * Like reloadData, but stores the new toggle state first and loads through loadGroups()
     * instead of reloadGroups().
     */
    override fun onStateChanged(state: GroupButtonToggle.State) {
        adapter.clear()
        presenter.setGroupState(state)
        paginationListener.resetState()
        switchToLoad(false)
        presenter.loadGroups()
    }

    /**
     * Appends the page to the existing rows, so the adapter must be cleared before a reload.
     */
    override fun onLoadGroupsSuccess(groups: List<GroupViewModel>) {
        paginationListener.hideProgressIndicator()
        adapter.addAll(groups)
        switchToMain()
    }

    /**
     * Shows the presenter's message, which may be null, then switches to the error view.
     */
    override fun showError(message: String?) {
        tvErrorMessage.text = message
        switchToError()
    }

    override fun reloadAction() {
        // Runs the same full reload as after adding or editing a group.
        reloadData()
    }

    override fun onItemClick(adapterPosition: Int) {
        Amplitude.getInstance().logEvent("GroupList: clicked on item")
        // A row position is turned into its group and handled like a search suggestion tap.
        onGroupClick(adapter.getItem(adapterPosition) as GroupViewModel)
    }

    /**
     * Joined groups get the my-group sheet; an unjoined hidden group skips the sheet and acts as a
     * row tap; any other group gets the other-group sheet. The sheet reports back through
     * leaveGroup, joinGroup or editGroup.
     */
    override fun onMenuClick(adapterPosition: Int) {
        val group = adapter.getItem(adapterPosition) as GroupViewModel
        if (group.isJoinedByCurrentUser) {
            // Without a fragment manager no sheet is shown.
            fragmentManager?.let { GroupBottomSheet.forMyGroup(group.id, this).show(it, null) }
        } else if (group.isHidden) {
            onItemClick(adapterPosition)
        } else {
            fragmentManager?.let { GroupBottomSheet.forOtherGroup(group.id, this).show(it, null) }
        }
    }

    override fun leaveGroup(groupId: Long) {
        Amplitude.getInstance().logEvent("GroupList: left group")
        val groupIndex = findGroupIndex(groupId)
        // The presenter is only asked to leave a group still present in the list.
        if (groupIndex >= 0) {
            presenter.leaveGroup(groupId)
        }
    }

    /**
     * Linear scan that skips non-group rows such as the load-more footer; returns the first match
     * or -1.
     */
    private fun findGroupIndex(groupId :Long): Int {
        adapter.items.forEachIndexed { index, any ->
            if (any is GroupViewModel && any.id == groupId) {
                return index
            }
        }
        return -1
    }

    /**
     * On the My Groups toggle the row is removed; elsewhere it is replaced by a copy marked not
     * joined.
     */
    override fun onLeavedGroup(groupId: Long) {
        val groupIndex = findGroupIndex(groupId)
        if (groupIndex >= 0) {
            val group = adapter.getItem(groupIndex) as GroupViewModel
            if (tbGroups.curState == GroupButtonToggle.State.MY_GROUPS) {
                adapter.remove(groupIndex)
            } else {
                val newGroup = group.copy(isJoinedByCurrentUser = false)
                adapter.replace(newGroup, groupIndex)
            }
        }
        // The toast is shown only when the presenter reports that My Groups is not shown.
        if (!presenter.isMyGroupsShowed()) {
            activity!!.toast(getString(R.string.groups_leaved_group_message))
        }
    }

    /**
     * Only updates a row already present; a joined group is never inserted into the list.
     */
    override fun onJoinedGroup(groupId: Long) {
        val groupIndex = findGroupIndex(groupId)
        if (groupIndex >= 0) {
            val group = adapter.getItem(groupIndex) as GroupViewModel
            val newGroup = group.copy(isJoinedByCurrentUser = true)
            adapter.replace(newGroup, groupIndex)
        }
        if (!presenter.isMyGroupsShowed()) {
            activity!!.toast(getString(R.string.groups_joined_group_message))
        }
    }

    override fun joinGroup(groupId: Long) {
        Amplitude.getInstance().logEvent("GroupList: joined group")
        val groupIndex = findGroupIndex(groupId)
        // Like leaveGroup, the request is sent only for a group found in the list.
        if (groupIndex >= 0) {
            presenter.joinGroup(groupId)
        }
    }

    /**
     * Replaces all suggestions for searchText, ends the search progress and refreshes the
     * suggestion list.
     */
    override fun onAutoCompleteGroupLoaded(searchText: String, groups: List<GroupViewModel>) {
        searchViewAdapter.replaceAll(searchText, groups)
        searchView.hideProgress()
        searchView.update()
    }

    override fun showGroupNotFound(message: String?) {
        // A null message shows nothing; otherwise the dialog is built inside runAction.
        if (message != null) runAction(Runnable { AlertDialog.Builder(context).setMessage(message).show() })
    }

    override fun editGroup(groupId: Long) {
        // An OK result reloads the list under REQUEST_EDIT_GROUP.
        startActivityForResult(ModifyGroupActivity.edit(context!!, groupId), REQUEST_EDIT_GROUP)
    }

    /**
     * The request codes are distinct so onActivityResult can tell results apart; the mode keys
     * choose the click type and the payload keys feed checkForSharing.
     */
    companion object {
        private const val REQUEST_EDIT_GROUP = 1
        private const val REQUEST_NEW_POST = 100
        private const val REQUEST_ADD_GROUP = 200
        private const val REQUEST_OPEN_GROUP = 300
        private const val REQUEST_REPOST = 400
        private const val SPEECH_REQUEST_CODE = 9999

        private const val EXTRA_IS_FOR_OPEN_GROUP = "ru.team.extra.IS_FOR_OPEN_GROUP"
        private const val EXTRA_IS_FOR_PUBLISH_IN_GROUP = "ru.team.extra.IS_FOR_PUBLISH_IN_GROUP"
        private const val EXTRA_IS_FOR_REPOST_IN_GROUP = "ru.team.extra.IS_FOR_REPOST_IN_GROUP"
        private const val EXTRA_IS_FOR_SHARE_IN_GROUP = "EXTRA_IS_FOR_SHARE_IN_GROUP"

        private const val EXTRA_POST_ID = "ru.team.extra.POST_ID"
        /**
         * Unlike the mode and post keys, the payload keys are public.
         */
        const val EXTRA_PUBLISH_DOCUMENT = "EXTRA_PUBLISH_DOCUMENT"
        const val EXTRA_PUBLISH_DOCUMENTS = "EXTRA_PUBLISH_DOCUMENTS"
        const val EXTRA_PUBLISH_IMAGE = "EXTRA_PUBLISH_IMAGE"
        const val EXTRA_PUBLISH_IMAGES = "EXTRA_PUBLISH_IMAGES"
        const val EXTRA_PUBLISH_TEXT = "EXTRA_PUBLISH_TEXT"
        const val EXTRA_PUBLISH_VIDEO = "EXTRA_PUBLISH_VIDEO"
        const val EXTRA_PUBLISH_VIDEOS = "EXTRA_PUBLISH_VIDEOS"

        /**
         * Each factory logs an open event and sets exactly one mode flag; the share factories also
         * set one payload key.
         */
        fun forOpenGroup(): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_OPEN_GROUP, true)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroup(): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_PUBLISH_IN_GROUP, true)
            fragment.arguments = args
            return fragment
        }

        /**
         * The only factory that sets EXTRA_POST_ID, which repostInGroup passes on.
         */
        fun forRepostInGroup(postId: Long): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for repost")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_REPOST_IN_GROUP, true)
            args.putLong(EXTRA_POST_ID, postId)
            fragment.arguments = args
            return fragment
        }

        /**
         * The share factories all set EXTRA_IS_FOR_SHARE_IN_GROUP and differ only in the payload
         * key they fill.
         */
        fun forPublishInGroupImage(parcelable: Parcelable): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing image")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelable(EXTRA_PUBLISH_IMAGE, parcelable)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroupVideo(parcelable: Parcelable): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing video")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelable(EXTRA_PUBLISH_VIDEO, parcelable)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroupDocument(parcelable: Parcelable): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing document")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelable(EXTRA_PUBLISH_DOCUMENT, parcelable)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroupImages(parcelable: ArrayList<Parcelable>): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing images")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelableArrayList(EXTRA_PUBLISH_IMAGES, parcelable)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroupVideos(parcelable: ArrayList<Parcelable>): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing videos")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelableArrayList(EXTRA_PUBLISH_VIDEOS, parcelable)
            fragment.arguments = args
            return fragment
        }

        fun forPublishInGroupDocuments(parcelable: ArrayList<Parcelable>): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing documents")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putParcelableArrayList(EXTRA_PUBLISH_DOCUMENTS, parcelable)
            fragment.arguments = args
            return fragment
        }

        /**
         * Text is checked first in shareInGroup, so it would win over any other payload present.
         */
        fun forPublishInGroupText(text: String): GroupListFragment {
            val fragment = GroupListFragment()
            Amplitude.getInstance().logEvent("Opened GroupList for publishing text")
            val args = Bundle()
            args.putBoolean(EXTRA_IS_FOR_SHARE_IN_GROUP, true)
            args.putString(EXTRA_PUBLISH_TEXT, text)
            fragment.arguments = args
            return fragment
        }
    }
}
