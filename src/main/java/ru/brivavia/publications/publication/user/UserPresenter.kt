/*
 * Fetches users for the picker, either as numbered pages or as autocomplete matches. Each User is
 * mapped to a UserViewModel, and results are delivered on the UI scheduler. Both requests end in
 * onUsersLoaded on success, or in showError with the exception message on failure. Each
 * subscription is added to the inherited subscriptions container.
 */
package ru.brivavia.publications.publication.user

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.AutocompleteUsersUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class UserPresenter(
    private val view: View,
    private val loadUsersUseCase: LoadUsersUseCase,
    private val autocompleteUsersUseCase: AutocompleteUsersUseCase,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter ()
{
    interface View {
        fun onUsersLoaded(users: List<UserViewModel>)
        fun showError(text: String?)
    }

    /**
     * Page for the next loadUsers request. Only loadUsers changes it.
     */
    private var curPage = START_PAGE

    override fun start() {
    }

    fun loadUsers(offset: Int = 0) {
        if (offset == 0) {
            curPage = START_PAGE
        } else {
            // Any non-zero offset advances exactly one page. For example, offset 20 after page 1
            // requests page 2. The offset itself is never sent.
            curPage += 1
        }

        subscriptions.add(
            loadUsersUseCase.execute(curPage)
                .map { p -> p.data.map(User::toViewModel) }
                .observeOn(uiScheduler)
                .subscribe({ users ->
                    view.onUsersLoaded(users)
                }, { e ->
                    Timber.e(e)
                    view.showError(e.message)
                })
        )
    }

    fun autocompleteUsers(searchText: String) {
        subscriptions.add(
            autocompleteUsersUseCase.execute(searchText)
                .map { p -> p.map(User::toViewModel) }
                .observeOn(uiScheduler)
                .subscribe({ users ->
                    view.onUsersLoaded(users)
                }, { e ->
                    Timber.e(e)
                    view.showError(e.message)
                })
        )
    }

    companion object {
        private const val START_PAGE = 1
    }
}

/**
 * The large avatar size is used, or null when the user has no avatar.
 */
fun User.toViewModel(): UserViewModel {
    return UserViewModel(this.id, this.fullName, this.avatar?.large, this.mainAlias)
}
