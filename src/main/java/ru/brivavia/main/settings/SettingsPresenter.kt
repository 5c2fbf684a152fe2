/*
 * Loads the push-notification settings when the presenter starts and hands them to the view, and
 * writes a full set of settings back when asked. Each call is an Rx subscription added to the
 * inherited subscriptions container, and results are observed on the injected UI scheduler, so
 * view calls happen on that thread. Reads pass four flags plus a set of blocked chats to the view.
 * Writes send all five values together in one Params object.
 */
package ru.brivavia.main.settings

import io.reactivex.Scheduler

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase
import ru.brivavia.utils.rx.UiThread

import timber.log.Timber

class SettingsPresenter(
    private val view: View,
    private val getAllSettingsUseCase: GetAllSettingsUseCase,
    private val setAllSettingsUseCase: SetAllSettingsUseCase,
    @UiThread private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

    interface View {
        fun showSettings(
            pushEnabled: Boolean,
            vibrationEnabled: Boolean,
            soundEnabled: Boolean,
            ledEnabled: Boolean,
            blockedChatsForNotifications: Set<String>
        )
    }

    override fun start() {
        getAllSettings()
    }

    private fun getAllSettings() {
        subscriptions.plusAssign(
            getAllSettingsUseCase.execute().observeOn(uiScheduler)
                .subscribe { (pushEnabled, vibrationEnabled, soundEnabled, ledEnabled, chats) ->
                    Timber.i("Chats length: ${chats.size}")
                    view.showSettings(pushEnabled, vibrationEnabled, soundEnabled, ledEnabled, chats)
                }
        )
    }

    fun setAllSettings(
        isPushEnabled: Boolean,
        isVibrationEnabled: Boolean,
        isSoundEnabled: Boolean,
        isLEDEnabled: Boolean,
        blockedChatsForNotifications: Set<String>
    ) {
        val setAllSettingsParams = SetAllSettingsUseCase.Params(
            isPushEnabled = isPushEnabled,
            isVibrationEnabled = isVibrationEnabled,
            isSoundEnabled = isSoundEnabled,
            isLEDEnabled = isLEDEnabled,
            blockedChatsForNotifications = blockedChatsForNotifications
        )
        subscriptions.plusAssign(
            setAllSettingsUseCase.execute(setAllSettingsParams).observeOn(uiScheduler).subscribe({

            }, { e ->
                Timber.e(e)
            })
        )
    }
}
