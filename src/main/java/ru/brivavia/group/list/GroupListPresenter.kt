/*
 * Drives a screen that lists groups, with a tab for all groups and one for the user's own groups.
 * On start it first shows the cached groups for the current tab from a local GroupsBase store,
 * then fetches a numbered page from the network for that tab. Each page is filtered by the click
 * mode, saved back to the tab's store and mapped to view models for the View. Join, leave and
 * autocomplete calls go through their own use cases, and every subscription is added to the
 * inherited subscriptions container. setGroupState must run before start or loadGroups, because
 * both read the tab state.
 */
package ru.brivavia.group.list

import android.os.Parcelable

import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.databases.GroupsBase
import ru.brivavia.data.network.ServerError
import ru.brivavia.group.ChangeJoinGroupState
import ru.brivavia.group.Group
import ru.brivavia.group.GroupAutoComplete
import ru.brivavia.group.GroupType
import ru.brivavia.group.LoadAllGroups
import ru.brivavia.group.LoadMyGroups
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class GroupListPresenter(
    private val view: View,
    private val groupClickType: GroupClickType,
    private val loadAllGroups: LoadAllGroups,
    private val loadMyGroups: LoadMyGroups,
    private val changeJoinGroupState: ChangeJoinGroupState,
    private val groupAutoComplete: GroupAutoComplete,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    var imageContent: Parcelable? = null
    var videoContent: Parcelable? = null
    var documentContent: Parcelable? = null
    var textPlainContent: String? = null
    var multipleImageContent: ArrayList<Parcelable>? = null
    var multipleVideoContent: ArrayList<Parcelable>? = null
    var multipleDocumentContent: ArrayList<Parcelable>? = null

    /**
     * lateinit, so any read before setGroupState throws UninitializedPropertyAccessException.
     */
    private lateinit var curGroupState: GroupButtonToggle.State
    /**
     * One-based page number passed to the load use cases.
     */
    private var curPage = START_PAGE
    /**
     * Holds the in-flight network load so that the next loadGroups call can cancel it.
     */
    private var getGroups: Disposable? = null

    /**
     * There is one store per tab, and the current tab chooses which store is read or written.
     */
    private var groupsBaseMy = GroupsBase("GROUPS_MY")
    private var groupsBaseAll = GroupsBase("GROUPS_ALL")

    companion object {
        private const val START_PAGE = 1
    }

    override fun start() {
        loadOfflineGroups()
        loadGroups()
    }

    fun reloadGroups() {
        curPage = START_PAGE
        loadGroups()
    }

    private fun loadOfflineGroups() {
        // The guard passes when either store has content, yet only the store for the current tab
        // is read.
        if (groupsBaseMy.isContentAvailable() || groupsBaseAll.isContentAvailable()) {
            subscriptions += (if (curGroupState == GroupButtonToggle.State.ALL_GROUPS) {
                groupsBaseAll.getResponse()
            } else {
                groupsBaseMy.getResponse()
            }).observeOn(uiScheduler)
                .subscribe({ groups: List<Group> ->
                    view.onLoadGroupsSuccess(
                        groups.map { it.toViewModel() }
                    )
                }, { error -> processError(error) })
        }
    }

    fun loadGroups(offset: Int = 0) {
        // Only a zero offset matters as a value. For example, offset 0 gives page 1, while curPage
        // 2 with offset 20 gives page 3.
        curPage = if (offset == 0) START_PAGE else curPage + 1
        // Disposing the previous load stops an older page from reaching the view after a newer
        // request.
        getGroups?.dispose()
        getGroups = (if (curGroupState == GroupButtonToggle.State.ALL_GROUPS) {
            loadAllGroups.execute(curPage)
        } else {
            loadMyGroups.execute(curPage)
        }).map { filterGroupsForPublish(it) }
            .observeOn(uiScheduler)
            .subscribe({ groups: List<Group> ->
                if (curGroupState == GroupButtonToggle.State.ALL_GROUPS) {
                    // The save is started without observing its result or errors.
                    groupsBaseAll.saveResponse(groups).subscribe()
                } else {
                    groupsBaseMy.saveResponse(groups).subscribe()
                }
                view.onLoadGroupsSuccess(
                    groups.map { it.toViewModel() }
                )
            }, { error -> processError(error) })

        // The non-null assertion holds because getGroups was assigned just above.
        subscriptions.add(getGroups!!)
    }

    /**
     * Resets paging but does not load anything, so the caller must then call loadGroups or
     * reloadGroups.
     */
    fun setGroupState(curGroupState: GroupButtonToggle.State) {
        this.curGroupState = curGroupState
        curPage = START_PAGE
    }

    fun isMyGroupsShowed() = curGroupState == GroupButtonToggle.State.MY_GROUPS

    fun processError(error: Throwable) {
        Timber.e(error)
        // Only a ServerError whose type matches group_not_found, ignoring case, gets the dedicated
        // message. Every other error goes to showError.
        if (error is ServerError && "group_not_found".equals(error.errorType, ignoreCase = true)) {
            view.showGroupNotFound(error.message)
        } else {
            view.showError(error.message)
        }
    }

    /**
     * The fourth argument is always false here, and the last flag marks hidden groups.
     */
    private fun Group.toViewModel() = GroupViewModel(
        this.id,
        this.title,
        this.photoFileUrl,
        false,
        this.isJoinedByCurrentUser,
        this.type == GroupType.HIDDEN
    )

    fun joinGroup(groupId: Long) {
        // Progress is shown at once, and doAfterTerminate hides it after either success or error.
        view.showProgress()
        subscriptions += changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, true))
            .observeOn(uiScheduler)
            .doAfterTerminate { view.hideProgress() }
            .subscribe({ view.onJoinedGroup(groupId) }, ::processError)
    }

    fun leaveGroup(groupId: Long) {
        view.showProgress()
        subscriptions += changeJoinGroupState.execute(ChangeJoinGroupState.Params(groupId, false))
            .observeOn(uiScheduler)
            .doAfterTerminate { view.hideProgress() }
            .subscribe({ view.onLeavedGroup(groupId) }, ::processError)
    }

    /**
     * Errors are ignored, and onTerminate runs after success or failure. searchText is passed back
     * so the view can match results to the query they answer.
     */
    fun groupAutoComplete(searchText: String, onTerminate: () -> Unit) {
        subscriptions += groupAutoComplete.execute(searchText)
            .map { filterGroupsForPublish(it) }
            .observeOn(uiScheduler)
            .doAfterTerminate { onTerminate() }
            .subscribe({ groups ->
                view.onAutoCompleteGroupLoaded(
                    searchText,
                    groups.map { it.toViewModel() }
                )
            }, { /* no-op */ })
    }


    fun onGroupClick(group: GroupViewModel) {
        // This is exhaustive over GroupClickType, so a new constant must get a branch here.
        when (groupClickType) {
            GroupClickType.NEED_OPEN_GROUP -> view.goToGroup(group.id)
            GroupClickType.NEED_SHARE_IN_GROUP -> view.shareInGroup(group)
            GroupClickType.NEED_REPOST_IN_GROUP -> view.repostInGroup(group)
            GroupClickType.NEED_PUBLISH_IN_GROUP -> view.publishInGroup(group)
        }
    }

    // Hides groups the current user can't post to
    private fun filterGroupsForPublish(groups: List<Group>): List<Group> {
        // NEED_REPOST_IN_GROUP drops admin-only groups. NEED_PUBLISH_IN_GROUP also drops hidden
        // groups the user has not joined. NEED_OPEN_GROUP and NEED_SHARE_IN_GROUP pass the list
        // unchanged.
        var filteredGroups = groups
        if (groupClickType == GroupClickType.NEED_REPOST_IN_GROUP || groupClickType == GroupClickType.NEED_PUBLISH_IN_GROUP) {
            filteredGroups = filteredGroups.filter { !it.onlyGroupAdminCanCreatePosts }
        }

        if (groupClickType == GroupClickType.NEED_PUBLISH_IN_GROUP) {
            filteredGroups =
                filteredGroups.filter { !(!it.isJoinedByCurrentUser && it.type == GroupType.HIDDEN) }
        }

        return filteredGroups
    }

    /**
     * The load, join, leave and autocomplete results arrive on uiScheduler. showProgress runs on
     * the calling thread.
     */
    interface View {
        fun onLoadGroupsSuccess(groups: List<GroupViewModel>)

        fun onJoinedGroup(groupId: Long)

        fun onLeavedGroup(groupId: Long)

        fun onAutoCompleteGroupLoaded(searchText: String, groups: List<GroupViewModel>)

        fun showProgress()

        fun hideProgress()

        fun showError(message: String?)

        fun goToGroup(groupId: Long)

        fun showGroupNotFound(message: String?)

        fun shareInGroup(group: GroupViewModel)

        fun repostInGroup(group: GroupViewModel)

        fun publishInGroup(group: GroupViewModel)
    }

    /**
     * Fixed at construction, this sets both what a click does and how loaded lists are filtered.
     */
    enum class GroupClickType {
        NEED_OPEN_GROUP,
        NEED_REPOST_IN_GROUP,
        NEED_PUBLISH_IN_GROUP,
        NEED_SHARE_IN_GROUP
    }

}
