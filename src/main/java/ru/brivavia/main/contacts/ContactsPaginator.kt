/*
 * Pages a contact list in two phases: first the users the current user follows, then all users
 * minus the followed ones and the current user. The phase, page counter, hasNext flag and
 * collected followed ids are shared state updated in success callbacks. So refresh must run first,
 * and each next call should wait for the previous Single to succeed. Every PagedContacts result
 * tells the caller whether to insert a section title or to call next again at once.
 */
package ru.brivavia.main.contacts

import io.reactivex.Single
import ru.brivavia.base.PagedSingleUseCase
import ru.brivavia.data.users.LoadUsersUseCase
import ru.brivavia.users.GetMyFollowingUsers
import ru.brivavia.users.User

class ContactsPaginator(
        private val getMyFollowingUsers: GetMyFollowingUsers,
        private val getAllUsers: LoadUsersUseCase
) {
    enum class State {
        FOLLOWING,
        OTHER
    }

    private var state = State.FOLLOWING
    private var currentPage = 1
    private val followingIds = mutableListOf<Long>()
    private var myUserId: Long = -1L
    private var hasNext = true

    private fun reset() {
        currentPage = 1
        hasNext = true
        followingIds.clear()
        state = State.FOLLOWING
    }

    fun refresh(myUserId: Long): Single<PagedContacts> {
        this.myUserId = myUserId
        reset()
        return next()
    }

    /**
     * Running out of followed pages moves to the other users, starting at page 1. Once those run
     * out too, each call emits an empty OTHER page.
     */
    fun next(): Single<PagedContacts> {
        return when (state) {
            State.FOLLOWING -> {
                if (hasNext) getFollowing()
                else {
                    state = State.OTHER
                    currentPage = 1
                    getOther()
                }
            }
            State.OTHER -> {
                if (hasNext) getOther()
                else {
                    Single.just(PagedContacts(listOf(), state))
                }
            }
        }
    }

    private fun getFollowing(): Single<PagedContacts> {
        val page = currentPage
        val isFirstPage = page == 1
        // The counter advances when the Single is built, not when it succeeds, so a failed request
        // still uses up that page number.
        currentPage++
        return getMyFollowingUsers.execute(PagedSingleUseCase.Params(page))
                .doOnSuccess {
                    hasNext = it.hasMore
                    for (user in it.data) {
                        followingIds.add(user.id)
                    }
                }
                .map {
                    // Switch to the other users once the followed ones are exhausted
                    val isNeedNavigate = (isFirstPage && it.data.isEmpty()) || !hasNext
                    if (isNeedNavigate) {
                        state = State.OTHER
                        hasNext = true
                        currentPage = 1
                    }
                    PagedContacts(
                            it.data,
                            State.FOLLOWING,
                            needAddFollowingsTitle = isFirstPage && it.data.isNotEmpty(),
                            needLoadNext = isNeedNavigate
                    )
                }
    }

    private fun getOther(): Single<PagedContacts> {
        val page = currentPage
        val isFirstPage = page == 1
        currentPage++
        return getAllUsers.execute(page)
                .doOnSuccess {
                    hasNext = it.hasMore
                }
                .map {
                    // Skip already listed followed users and the current user
                    val otherUsers = it.data.filterNot { u -> followingIds.contains(u.id) || u.id == myUserId }
                    PagedContacts(
                            otherUsers,
                            State.OTHER,
                            needAddOthersTitle = isFirstPage && otherUsers.isNotEmpty()
                    )
                }
    }

    class PagedContacts(
            val users: List<User>,
            val state: State,
            val needAddOthersTitle: Boolean = false,
            val needAddFollowingsTitle: Boolean = false,
            val needLoadNext: Boolean = false
    )
}
