/*
 * Drives a group's notification switch. The view's toggles go into a BehaviorSubject, a 500 ms
 * debounce keeps the last one, and true unblocks or false blocks the group's notifications through
 * the matching use case. loadCurNotificationStatus reports the current state to the view on the UI
 * scheduler. Every subscription is added to the inherited subscriptions container, and failures
 * are only logged.
 */
package ru.brivavia.group.list.bottom

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.TimeUnit

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.group.notifications.BlockGroupNotification
import ru.brivavia.group.notifications.GetGroupNotificationState
import ru.brivavia.group.notifications.UnblockGroupNotification
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class GroupBottomPresenter(val view: View,
                           private val groupId: Long,
                           private val getGroupNotificationState: GetGroupNotificationState,
                           private val blockGroupNotification: BlockGroupNotification,
                           private val unblockGroupNotification: UnblockGroupNotification,
                           @UiThread private val uiScheduler: Scheduler) : SubscriptionsPresenter() {
    /**
     * Holds only the latest requested state. It is subscribed in init, so the subscription exists
     * before any toggle.
     */
    private val behaviourSubjectNotifications = BehaviorSubject.create<Boolean>()

    init {
        initBehaviourStatusNotifications()
    }

    override fun start() {}

    fun changeNotificationStatus(status: Boolean) {
        // This is the public entry point for the view; the private overload with the same name
        // runs the resulting request.
        behaviourSubjectNotifications.onNext(status)
    }

    // Debounced so that quick toggles only send the last chosen state
    private fun initBehaviourStatusNotifications() {
        // Toggling true at 0 ms and false at 200 ms sends only the block request, 500 ms after the
        // last toggle.
        val subscription: Disposable = behaviourSubjectNotifications
                .subscribeOn(Schedulers.io())
                .debounce(DEBOUNCE_NOTIFICATION_MS, TimeUnit.MILLISECONDS)
                .observeOn(uiScheduler)
                .subscribe { if (it) changeNotificationStatus(unblockGroupNotification.execute(groupId)) else changeNotificationStatus(blockGroupNotification.execute(groupId)) }

        plusAssign(subscriptions, subscription)
    }

    /**
     * Runs one block or unblock request on the io scheduler. Errors go to Timber, and the view is
     * not told.
     */
    private fun changeNotificationStatus(completable: Completable) {
        val subscription: Disposable = completable
                .subscribeOn(Schedulers.io())
                .observeOn(uiScheduler)
                .subscribe({},
                        { Timber.e(it) })

        plusAssign(subscriptions, subscription)
    }

    fun loadCurNotificationStatus() {
        // On failure the view gets no callback, and the error is only logged.
        val subscription: Disposable = getGroupNotificationState
                .execute(groupId)
                .observeOn(uiScheduler)
                .subscribe(
                        { view.onCurBlockGroupStatusLoaded(it) },
                        { Timber.e(it) })

        plusAssign(subscriptions, subscription)
    }

    companion object {
        private const val DEBOUNCE_NOTIFICATION_MS = 500L
    }

    interface View {
        fun onCurBlockGroupStatusLoaded(isEnabled: Boolean)
    }
}
