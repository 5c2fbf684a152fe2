/*
 * Drives a screen that pages through a group's participants and adds new ones to the group. Each
 * page is fetched through GetGroupParticipants with a next-page URL kept between calls, mapped to
 * UserViewModel and delivered to the View on the UI scheduler. reloadParticipants resets that URL
 * and the end flag so paging restarts from the first page. Every load and add subscription is
 * stored in the inherited subscriptions collection.
 */
package ru.brivavia.group.participants

import io.reactivex.Scheduler
import java.util.Collections

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.users.GetGroupParticipants
import ru.brivavia.group.AddParticipantsUseCase
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.rx.UiThread
import ru.brivavia.utils.toViewModel

internal class GroupParticipantsPresenter(private val view: View,
                                          private val getGroupParticipants: GetGroupParticipants,
                                          private val addParticipantsUseCase: AddParticipantsUseCase,
                                          @UiThread private val uiScheduler: Scheduler,
                                          private val groupId: Long) : SubscriptionsPresenter() {

    // Set once the server stops returning a URL for the next page
    private var isNoMoreData = false
    /**
     * Null asks for the first page; after each response it holds the URL the server returned for
     * the following page.
     */
    private var loadMoreUrl: String? = null

    override fun start() {
        loadGroupParticipants()
    }

    internal fun reloadParticipants() {
        // A page still loading is dropped, so it can neither set the page URL nor be shown.
        subscriptions.clear()
        isNoMoreData = false
        loadMoreUrl = null

        loadGroupParticipants()
    }

    internal fun loadGroupParticipants() {
        // After the last page the view still receives an empty list, and no request is made.
        if (isNoMoreData) {
            view.showMoreParticipants(Collections.emptyList())
            return
        }

        val disposable = getGroupParticipants.execute(GetGroupParticipants.Params(groupId, loadMoreUrl))
                .map {
                    // Written on the fetch thread before observeOn; the subscriber reads it to
                    // detect the end. For example, a response with a null URL sets isNoMoreData,
                    // so the next call returns an empty list.
                    this.loadMoreUrl = it.loadMoreUrl

                    it.users.map { it.toViewModel() }
                }
                .observeOn(uiScheduler)
                .subscribe({
                    if (loadMoreUrl == null) {
                        isNoMoreData = true
                    }

                    view.showMoreParticipants(it)
                }, ::processError)

        subscriptions += disposable
    }

    internal fun addParticipants(users: List<UserViewModel>) {
        // An empty selection sends no request and shows no progress.
        if (users.isEmpty()) {
            return
        }

        view.showProgress()

        val params = AddParticipantsUseCase.Params(groupId, users.map { it.id })
        val disposable = addParticipantsUseCase.execute(params)
                .observeOn(uiScheduler)
                .map {
                    // A null list in the response stays null here rather than becoming empty.
                    AddedParticipantsViewModel(
                            it.addedToGroup?.map { it.toViewModel() },
                            it.invitedToGroup?.map { it.toViewModel() })
                }
                .doAfterTerminate(view::hideProgress)
                .subscribe({
                    // Added users go to the view only when the list is non-null; invited users
                    // produce a message only when non-null and non-empty.
                    it.addedToGroup?.let(view::onParticipantsAdded)

                    it.invitedToGroup?.let {
                        if (it.isNotEmpty()) {
                            view.showInvitedParticipantsMessage(it)
                        }
                    }
                }, ::processError)

        subscriptions += disposable
    }

    /**
     * Both the paging and add flows report failures here; the message may be null.
     */
    private fun processError(error: Throwable) {
        view.showError(error.message)
    }

    interface View {
        fun showProgress()
        fun hideProgress()
        fun showMoreParticipants(users: List<UserViewModel>)
        fun onParticipantsAdded(addedToGroup: List<UserViewModel>)
        fun showInvitedParticipantsMessage(invitedToGroup: List<UserViewModel>)
        fun showError(message: String?)
    }

    private class AddedParticipantsViewModel(
            val addedToGroup: List<UserViewModel>?,
            val invitedToGroup: List<UserViewModel>?)
}
