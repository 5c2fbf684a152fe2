/*
 * Loads pages of users and autocomplete results for a participant picker, and tracks which
 * participants were added or removed against the starting set. start fetches the current user,
 * then loads the first page whether or not that succeeds. Each result passes through filterUsers,
 * which records every shown User by id. Both lists hold UserViewModel or User depending on the
 * mode, and updateParticipantStatus adds the matching kind, so the diffs compare by id.
 */
package ru.brivavia.group.modify.addparticipant

import io.reactivex.Scheduler

import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.toViewModel
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class ParticipantPresenter(
    private val view: View,
    internal val needCheckInitial: Boolean,
    initialParticipants: ArrayList<UserViewModel>?,
    initialParticipantsComplex: ArrayList<User>?,
    private val getMyUser: GetMyUser,
    private val loadUsersUseCase: LoadUsersUseCase,
    private val autocompleteUsersUseCase: AutocompleteUsersUseCase,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    /**
     * Complex mode is chosen by a non-null complex list. Otherwise the plain list must be
     * non-null, or the !! below throws.
     */
    val isComplex = initialParticipantsComplex != null

    private val initialParticipants = ArrayList<Any>().apply {
        if (!isComplex) addAll(initialParticipants!!)
        else addAll(initialParticipantsComplex!!)
    }

    /**
     * A separate copy of the same starting set: updateParticipantStatus edits it, while
     * initialParticipants stays fixed for the diffs.
     */
    private val curParticipants = ArrayList<Any>().apply {
        if (!isComplex) addAll(initialParticipants!!)
        else addAll(initialParticipantsComplex!!)
    }

    /** The users the list has shown, by id. */
    private val shownUsers = HashMap<Long, User>()

    private var curPage = START_PAGE
    private var myUserId: Long = -1

    private fun isListContainsUser(list: ArrayList<Any>, user: Any): Boolean {
        val id =
            if (user is User) user.id else (user as UserViewModel).id
        return list.any {
            val checkId =
                if (it is User) it.id else (it as UserViewModel).id
            checkId == id
        }
    }

    /**
     * Example: initial ids {1,2} and current ids {2,3} give added {3} and removed {1}, both
     * compared by id.
     */
    fun getAddedParticipants(): ArrayList<Any> {
        return ArrayList<Any>().apply {
            curParticipants.filterTo(this) {
                !isListContainsUser(
                    initialParticipants,
                    it
                )
            }
        }
    }

    fun getRemovedParticipants(): ArrayList<Any> {
        return ArrayList<Any>().apply {
            initialParticipants.filterTo(this) {
                !isListContainsUser(
                    curParticipants,
                    it
                )
            }
        }
    }

    override fun start() {
        getMyUser()
    }

    fun loadUsers(offset: Int = 0) {
        // An offset of 0 restarts at page 1, and any other offset advances one page whatever its
        // value.
        curPage = if (offset == 0) START_PAGE else ++curPage

        subscriptions += loadUsersUseCase.execute(curPage)
            .map { it.data }
            .map { filterUsers(it) }
            .observeOn(uiScheduler)
            .subscribe({ view.onUsersLoaded(it.map { it.toViewModel() }) },
                { error ->
                    Timber.e(error)
                    view.showError(error.message)
                })
    }

    /**
     * In complex mode the user must have come through filterUsers first, because getValue throws
     * for an unknown id.
     */
    fun updateParticipantStatus(userViewModel: UserViewModel, isParticipant: Boolean) {
        // In complex mode the lists hold User, so the shown row's own User goes in.
        val participant: Any = if (isComplex) shownUsers.getValue(userViewModel.id) else userViewModel
        if (isParticipant) curParticipants.add(participant)
        else curParticipants.remove(participant)
    }

    fun autocompleteUsers(searchText: String) {
        subscriptions += autocompleteUsersUseCase.execute(searchText)
            .map { filterUsers(it) }
            .observeOn(uiScheduler)
            .subscribe({ view.onUsersLoaded(it.map { it.toViewModel() }) },
                { error ->
                    Timber.e(error)
                    view.showError(error.message)
                })
    }

    /**
     * With needCheckInitial, only the current user is dropped and the initial participants stay.
     * Otherwise the initial participants are hidden.
     */
    private fun filterUsers(users: List<User>) = (if (needCheckInitial)
        users.filter { it.id != myUserId }
    else
        users.filter { !isListContainsUser(initialParticipants, it) }).onEach { shownUsers[it.id] = it }

    private fun getMyUser() {
        subscriptions.add(getMyUser.execute(null)
            .observeOn(uiScheduler)
            .subscribe({ myUserId = it.id; loadUsers() }, { loadUsers() }))
    }

    interface View {
        fun onUsersLoaded(users: List<UserViewModel>)
        fun showError(text: String?)
    }

    companion object {
        private const val START_PAGE = 1
    }
}
