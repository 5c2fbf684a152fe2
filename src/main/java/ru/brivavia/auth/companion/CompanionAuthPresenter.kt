/*
 * Feeds CompanionAuthActivity's confirmation screen from stored network settings and the current
 * user. start() first closes the view without data if no auth token is stored, then fetches the
 * user on the IO scheduler and delivers the name and avatar on the UI scheduler. The loaded user
 * is kept in a companion field so finishWithToken can later send its string form along with the
 * token and both URLs.
 */
package ru.brivavia.auth.companion

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.brivavia.Image
import ru.brivavia.auth.GetMyUser
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class CompanionAuthPresenter(val view: View,
                             val settings: NetworkSettings,
                             val getMyUser: GetMyUser,
                             @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {

    /**
     * A single static slot shared by every presenter instance; it holds whatever user loaded last.
     */
    companion object {
        // For passing as json data
        var currentUser: User? = null
    }

    interface View {
        fun showError(message: String?)
        fun showError(messageRes: Int)
        fun showAvatar(image: Image?)
        fun setName(name: String?)
        fun finishWithData(json: String, token: String, baseUrl: String, apiUrl: String)
        fun finishWithoutData()
    }

    override fun start() {
        // The user load still starts even after a null token has asked the view to finish.
        checkForNullToken()
        loadCurrentUser()
    }

    private fun checkForNullToken() {
        if (settings.authToken == null) {
            finishWithNoLogin()
        }
    }

    private fun loadCurrentUser() {
        subscriptions.add(getMyUser.execute(null)
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({ user ->
                    currentUser = user
                    view.setName(user.fullName)
                    view.showAvatar(user.avatar)
                }, { error ->
                    processError(error)
                })
        )
    }

    fun finishWithToken() {
        // If the load has not finished, currentUser is null and its toString() gives "null"; the
        // !! on the token and both URLs throws if any of them is unset.
        view.finishWithData(
                currentUser.toString(),
                settings.authToken!!,
                settings.baseUrl!!,
                settings.apiUrl!!
        )
    }

    private fun finishWithNoLogin() {
        view.finishWithoutData()
    }

    fun processError(error: Throwable) {
        Timber.e(error)
        view.showError(error.message)
    }
}
