/*
 * Drives the contacts screen: it loads the current user and pages of contacts through
 * ContactsPaginator, turns each page into following or other row models with section titles, and
 * hands them to View. Every Rx chain is added to subscriptions and observed on uiScheduler before
 * View is called. reloadUsers stores myUserId, which searchUsers relies on to drop the current
 * user from results. Follow toggles are shown in the view at once and reverted on error, with
 * followChangeBlocks allowing one request per user at a time.
 */
package ru.brivavia.main.contacts

import androidx.collection.LongSparseArray
import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.publications.FollowUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import io.reactivex.Scheduler
import timber.log.Timber

class ContactsPresenter(
    private val view: View,
    private val getMyUser: GetMyUser,
    private val getContacts: ContactsPaginator,
    private val followUser: FollowUser,
    private val autocompleteUsersUseCase: AutocompleteUsersUseCase,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    // Ids of users whose follow state change is still in progress
    private var followChangeBlocks = LongSparseArray<Boolean>()
    /**
     * Stays -1 until reloadUsers receives the current user, so a search made before that does not
     * remove the current user from its results.
     */
    private var myUserId: Long = -1

    override fun start() {
        reloadUsers()
    }

    /**
     * Restarts paging for the current user's id. The view is cleared only when the first page
     * arrives, so the old list stays visible while it loads. When the page reports needLoadNext,
     * the next page is requested at once through loadUsers.
     */
    fun reloadUsers() {
        subscriptions.add(
            getMyUser.execute(null)
                .flatMap {
                    myUserId = it.id
                    getContacts.refresh(it.id)
                }
                .observeOn(uiScheduler)
                .subscribe(
                    {
                        view.clear()
                        addTitleIfNeed(it.needAddFollowingsTitle, it.needAddOthersTitle)
                        addContactsToView(it)
                        if (it.needLoadNext) loadUsers()
                    },
                    { processError(it) }
                )
        )
    }

    /**
     * Taps on a user with a request still running are ignored. The row is flipped first,
     * needFollow is the new state sent to FollowUser, and on error the row is set back to
     * !needFollow. Example: a followed user gives needFollow = false and an unfollow request, and
     * on failure shows as followed again.
     */
    fun changeFollowingState(user: User, adapterPosition: Int) {
        if (followChangeBlocks.indexOfKey(user.id) >= 0) return
        followChangeBlocks.put(user.id, true)
        val needFollow = changeViewUserFollowingState(user, !user.isFollowedByCurrentUser, adapterPosition)
        subscriptions.add(
            followUser.execute(FollowUser.Params(user.id, needFollow))
                .observeOn(uiScheduler)
                .doAfterTerminate { followChangeBlocks.removeChangeBlock(user.id) }
                .subscribe({}, {
                    Timber.e(it)
                    changeViewUserFollowingState(user, !needFollow, adapterPosition)
                })
        )
    }

    private fun changeViewUserFollowingState(user: User, needFollow: Boolean, adapterPosition: Int): Boolean {
        view.changeOtherContactFollowingState(OtherContactModel(user.copy(isFollowedByCurrentUser = needFollow)), adapterPosition)
        return needFollow
    }

    /**
     * Unlike changeFollowingState, the row is not changed first: a loading dialog is shown and the
     * row is removed only after the unfollow succeeds.
     */
    fun deleteUserFromFollowing(userId: Long, adapterPosition: Int) {
        view.showLoadingDialog()
        subscriptions.add(
            followUser.execute(FollowUser.Params(userId, false))
                .observeOn(uiScheduler)
                .doAfterTerminate { view.dismissLoadingDialog() }
                .subscribe({
                    view.onUserDeletedFromFollowing(adapterPosition)
                }, {
                    view.showDeleteUserFailAlert()
                })
        )
    }

    /**
     * onTerminate runs after both success and error, for example to stop a progress indicator;
     * errors are only logged.
     */
    fun searchUsers(searchText: String, onTerminate: () -> Unit) {
        subscriptions.add(
            autocompleteUsersUseCase.execute(searchText)
                .map { users -> users.filter { it.id != myUserId } }
                .observeOn(uiScheduler)
                .doAfterTerminate(onTerminate)
                .subscribe({
                    view.onAutoCompleteUsersLoaded(searchText, it)
                }, {
                    Timber.e(it)
                })
        )
    }

    /**
     * Deletes the entry only when the id is present, so a missing id changes nothing.
     */
    private fun LongSparseArray<Boolean>.removeChangeBlock(id: Long) {
        this.indexOfKey(id).let {
            if (it >= 0) this.delete(this.keyAt(it))
        }
    }

    /**
     * Appends the next page without clearing, adding any section titles that page asks for.
     */
    fun loadUsers() {
        subscriptions.add(
            getContacts.next()
                .observeOn(uiScheduler)
                .subscribe({
                    addTitleIfNeed(it.needAddFollowingsTitle, it.needAddOthersTitle)
                    addContactsToView(it)
                }, {
                    processError(it)
                })
        )
    }

    private fun addContactsToView(contacts: ContactsPaginator.PagedContacts) {
        // States other than FOLLOWING and OTHER add no rows.
        when (contacts.state) {
            ContactsPaginator.State.FOLLOWING -> view.addContacts(contacts.users.map { FollowingContactModel(it) })
            ContactsPaginator.State.OTHER -> view.addContacts(contacts.users.map { OtherContactModel(it) })
            else -> return
        }
    }

    private fun addTitleIfNeed(needAddFollowingsTitle: Boolean, needAddOthersTitle: Boolean) {
        if (needAddFollowingsTitle) view.addFollowingTitle()
        if (needAddOthersTitle) view.addOtherTitle()
    }

    private fun processError(it: Throwable) {
        view.showError(it.message)
    }

    interface View {
        fun clear()
        fun addFollowingTitle()
        fun addOtherTitle()
        fun addContacts(users: List<Any>)
        fun changeOtherContactFollowingState(contact: OtherContactModel, adapterPosition: Int)
        fun showError(message: String?)
        fun onAutoCompleteUsersLoaded(searchText: String, users: List<User>)
        fun showLoadingDialog()
        fun dismissLoadingDialog()
        fun onUserDeletedFromFollowing(adapterPosition: Int)
        fun showDeleteUserFailAlert()
    }
}
