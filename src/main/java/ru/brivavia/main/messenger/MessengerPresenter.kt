package ru.brivavia.main.messenger

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.Function4
import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.data.messenger.MessengerRepository
import ru.brivavia.messenger.CheckIsMessengerInstalled
import ru.brivavia.messenger.GetMessengerPackage
import ru.brivavia.messenger.GetSavedMessengerPushes
import ru.brivavia.messenger.GetUsersInstalledMessenger
import ru.brivavia.messenger.ObserveUnreadMessengerNotificationsCount
import ru.brivavia.messenger.SavedPushes
import ru.brivavia.users.User
import ru.brivavia.utils.rx.UiThread
import timber.log.Timber

/**
 * The messenger tab of the companion-app mode: invites the user to install the messenger app and
 * shows the colleagues who already use it and the private messages waiting there.
 */
class MessengerPresenter(
    private val view: View,
    private val checkIsMessengerInstalled: CheckIsMessengerInstalled,
    private val getMessengerPackage: GetMessengerPackage,
    private val getUsersInstalledMessenger: GetUsersInstalledMessenger,
    private val getUserIdsInstalledMessengerFromNotifications: GetSavedMessengerPushes,
    private val observeUnreadMessengerNotificationsCount: ObserveUnreadMessengerNotificationsCount,
    @UiThread private val mainScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun setMessengerUsers(users: List<User>)
        fun setPicture(isWorksapp: Boolean)
        fun switchToMessengerIsInstalled(isWorksapp: Boolean)
        fun switchToNobodyInstalled(isWorksapp: Boolean)
        fun switchToSomeoneInstalled(isWorksapp: Boolean)
        fun switchToHasMessages(messagesCount: Int)
        fun installMessenger(packageName: String)
        fun showProgress(animate: Boolean)
        fun hideProgress()
        fun showError(message: String)
    }

    private class State(
        val isInstalled: Boolean,
        val packageName: String,
        val users: List<User>,
        val pushes: SavedPushes
    )

    override fun start() {
        load()
        // A new private-message push changes what the tab says
        subscriptions += observeUnreadMessengerNotificationsCount.execute(null)
            .observeOn(mainScheduler)
            .subscribe({ load() }, { Timber.e(it) })
    }

    fun refresh() {
        load()
    }

    private fun load() {
        view.showProgress(true)
        subscriptions += Single.zip(
            checkIsMessengerInstalled.execute(null),
            getMessengerPackage.execute(null),
            getUsersInstalledMessenger.execute(null),
            getUserIdsInstalledMessengerFromNotifications.execute(null),
            Function4<Boolean, String, List<User>, SavedPushes, State> { installed, packageName, users, pushes ->
                State(installed, packageName, users, pushes)
            })
            .observeOn(mainScheduler)
            .subscribe({ show(it) }, {
                Timber.e(it)
                view.showError(it.message ?: "")
            })
    }

    private fun show(state: State) {
        val isWorksapp = state.packageName == MessengerRepository.MESSENGER_PACKAGE_WORKSAPP
        view.hideProgress()
        view.setPicture(isWorksapp)
        view.setMessengerUsers(state.users)
        when {
            state.isInstalled -> view.switchToMessengerIsInstalled(isWorksapp)
            state.pushes.count > 0 -> view.switchToHasMessages(state.pushes.count)
            state.users.isEmpty() -> view.switchToNobodyInstalled(isWorksapp)
            else -> view.switchToSomeoneInstalled(isWorksapp)
        }
    }

    fun installMessenger() {
        subscriptions += getMessengerPackage.execute(null)
            .observeOn(mainScheduler)
            .subscribe(view::installMessenger) { Timber.e(it) }
    }
}
