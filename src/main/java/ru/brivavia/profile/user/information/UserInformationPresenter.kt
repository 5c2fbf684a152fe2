/*
 * Loads one user by id when started and hands the result to its view on the UI scheduler, keeping
 * it in user. Any load error reaches the view only as its message, which may be null.
 */
package ru.brivavia.profile.user.information

import io.reactivex.Scheduler
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.publications.GetUser
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

class UserInformationPresenter(private val view: View,
                               private val getUserInfo: GetUser,
                               @UiThread private val uiScheduler: Scheduler,
                               private val userId: Long) : SubscriptionsPresenter() {

	/**
	 * Set only after a successful load, so reading it before then throws.
	 */
	lateinit var user: User

	override fun start() {
		getUserInfo()
	}

	fun getUserInfo() {
		subscriptions.plusAssign(getUserInfo.execute(GetUser.Params(userId))
			.observeOn(uiScheduler)
			.subscribe({ info ->
				user = info
				view.updateUserInfo(info)
			}, { view.showError(it.message) }))
	}

	fun processError(error: Throwable) {
		view.showError(error.message)
	}

	interface View {
		fun showError(message: String?)
		fun updateUserInfo(user: User)
	}
}
