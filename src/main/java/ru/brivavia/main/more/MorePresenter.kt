/*
 * Drives the "more" screen: start() loads the current user and passes it to the view, and logout()
 * wraps the logout use case in a progress indicator. Both streams switch to uiScheduler before
 * touching the view and are added to the inherited subscriptions.
 */
package ru.brivavia.main.more

import io.reactivex.Scheduler
import ru.brivavia.auth.GetMyUser
import ru.brivavia.auth.Logout
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

class MorePresenter(
    val view: MorePresenter.View,
    private val getMyUser: GetMyUser,
    private val logout: Logout,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {


    override fun start() {
        getMyProfile()
    }


    private fun getMyProfile() {
        // A failed load is only logged, so the view receives nothing in that case.
        subscriptions += getMyUser.execute(null)
            .observeOn(uiScheduler)
            .subscribe(view::onMyUserLoaded) { Timber.e(it) }
    }

    fun logout() {
        view.showProgress()
        subscriptions += logout.execute(null)
            .observeOn(uiScheduler)
            .doAfterTerminate { view.hideProgress() }
            .subscribe(view::onLoggedOut)
    }


    interface View {

        fun onMyUserLoaded(user: User)

        fun onLoggedOut()

        fun showProgress()

        fun hideProgress()

        fun showError(message: String)
    }

}
