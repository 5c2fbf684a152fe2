/*
 * Loads one group by its id, shows its type, member count and join state, and toggles the current
 * user's membership. Results of both the load and the toggle are moved to the UI scheduler before
 * the view is touched, and each subscription is added to the inherited subscriptions. The
 * presenter keeps its own copy of join state, group type and member count, so after a toggle the
 * shown count is adjusted locally and the group is not reloaded. Errors from both paths go through
 * one handler that tells a missing group apart from other failures.
 */
package ru.brivavia.group

import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.ServerError
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class GroupPresenter(
        private val view: View,
        private val loadGroup: LoadGroup,
        private val changeJoinGroupState: ChangeJoinGroupState,
        private val getGroupParticipants: GetGroupParticipants,
        @UiThread private val uiScheduler: Scheduler,
        private val groupId: Long
) : SubscriptionsPresenter() {

    interface View {
        fun onGroupLoaded(group: Group)

        fun onJoinGroup(withToast: Boolean)
        fun onLeaveGroup(withToast: Boolean)
        fun onGroupRemoved()

        /**
         * Called only for [GroupType.OPEN] groups.
         */
        fun showJoinLeaveAction(visible: Boolean = true)

        fun showJoinGroupButton()

        fun updateGroupDescription(groupType: GroupType, groupMembers: Int)
        fun showError(message: String?)
        fun showGroupNotFound(message: String?)
    }

    /**
     * Set while a join or leave request is running, so further taps are ignored; doAfterTerminate
     * clears it on both success and error.
     */
    private var blockJoinChange = false
    internal var isJoinedByCurrentUser = false
    /**
     * True when not only group admins can create posts.
     */
    var isNotOfficialGroup = false
        private set
    /**
     * Stays HIDDEN until a group loads, and also when the loaded group has no type.
     */
    internal var groupType: GroupType = GroupType.HIDDEN
    /** -1 means there were no answer from back end (group is not loaded yet) */
    private var groupMembers = -1


    override fun start() {
        loadGroup()
    }

    /**
     * Only an OPEN group gets the join/leave action, and it gets the join button only when the
     * user is not a member. The fields are set before updateGroupDescription, and the join state
     * is applied last, after onGroupLoaded.
     */
    fun loadGroup() {
        val disposable = loadGroup.execute(groupId)
                .observeOn(uiScheduler)
                .subscribe({ group ->
                    if (group.type == GroupType.OPEN) {
                        // Public groups show the join/leave action right away
                        view.showJoinLeaveAction()
                        if (!group.isJoinedByCurrentUser) {
                            view.showJoinGroupButton()
                        }
                    }
                    isNotOfficialGroup = !group.onlyGroupAdminCanCreatePosts
                    groupType = group.type ?: GroupType.HIDDEN
                    // A group without stats counts as 0 members, so after a load the count is
                    // never the -1 marker.
                    groupMembers = group.stats?.members ?: 0

                    view.updateGroupDescription(groupType, groupMembers)

                    view.onGroupLoaded(group)
                    changeViewJoinState(group.isJoinedByCurrentUser)
                }, ::processError)
        subscriptions += disposable
    }

    private fun changeViewJoinState(isJoinedByCurrentUser: Boolean, withToast: Boolean = false) {
        this.isJoinedByCurrentUser = isJoinedByCurrentUser
        if (isJoinedByCurrentUser) {
            view.onJoinGroup(withToast)
        } else {
            view.onLeaveGroup(withToast)
        }
    }

    /**
     * Toggles membership from the last known state. Joining always yields false. Leaving then
     * fetches the participants and yields true when that list is empty, which is treated as the
     * group having been removed.
     */
    fun changeJoinState() {
        if (blockJoinChange) return
        blockJoinChange = true

        val newJoinState = !isJoinedByCurrentUser
        val action = if (newJoinState) {
            changeJoinGroupState
                    .execute(ChangeJoinGroupState.Params(groupId, newJoinState))
                    // Joining never removes the group
                    .toSingle { false }
        } else {
            changeJoinGroupState
                    .execute(ChangeJoinGroupState.Params(groupId, newJoinState)).andThen(
                            getGroupParticipants
                                    .execute(GetGroupParticipants.Params(groupId, null))
                                    .map { it.users.isEmpty() }
                    )
        }

        val disposable = action
                .observeOn(uiScheduler)
                .doAfterTerminate { blockJoinChange = false }
                .subscribe({
                    // True only on the leave path when no participants are left; the count and
                    // join state then stay as they were.
                    if (it) {
                        view.onGroupRemoved()
                    } else {
                        if (newJoinState) {
                            // The count is adjusted locally: 5 members becomes 6 on a join, or 4
                            // on a leave.
                            groupMembers++
                        } else {
                            groupMembers--
                        }
                        view.updateGroupDescription(groupType, groupMembers)

                        changeViewJoinState(newJoinState, withToast = true)
                        // After a leave the join button is shown again, as loadGroup does for a
                        // group the user has not joined.
                        if (!newJoinState) {
                            view.showJoinGroupButton()
                        }
                    }
                }, ::processError)
        subscriptions += disposable
    }

    /**
     * Increases the shown participants quantity by [quantity].
     */
    fun addParticipantsQuantity(quantity: Int) {
        // Changes only the local count, with no request: 10 members plus 3 shows 13, and a
        // negative quantity lowers it.
        groupMembers += quantity
        view.updateGroupDescription(groupType, groupMembers)
    }

    private fun processError(it: Throwable) {
        // Every error is logged before the view hears about it.
        Timber.e(it)
        // errorType is compared ignoring case, so "GROUP_NOT_FOUND" also matches. Any other
        // throwable, including a ServerError with a different type, goes to showError.
        if (it is ServerError && "group_not_found".equals(it.errorType, true)) {
            view.showGroupNotFound(it.message)
        } else {
            view.showError(it.message)
        }
    }

}
