/*
 * Loads the stored notification settings for the blocked-categories screen and writes them back
 * with a new blocked list. The load result is delivered on the UI scheduler and kept, so later
 * saves can reuse the other flags.
 */
package ru.brivavia.main.settings.notifications

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

import ru.brivavia.base.SubscriptionsPresenter
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.GetAllSettingsUseCase
import ru.brivavia.settings.push.SetAllSettingsUseCase

import timber.log.Timber

class NotificationsBlockPresenter(
		private val view: View,
		private val getAllSettingsUseCase: GetAllSettingsUseCase,
		private val setAllSettingsUseCase: SetAllSettingsUseCase,
		private val uiScheduler: Scheduler
) : SubscriptionsPresenter() {

	/**
	 * The last loaded settings, which stay null until a load succeeds.
	 */
	private var settings: AllSettings? = null

	override fun start() {
		loadSettings()
	}

	fun retry() {
		start()
	}

	private fun loadSettings() {
		subscriptions += getAllSettingsUseCase.execute(null).observeOn(uiScheduler).subscribe({
			Timber.i("Loaded settings")

			settings = it

			// A mutable copy is sent before the categories so that the first bind already sees the
			// blocked ids.
			view.loadBlockedChats(it.blockedChatsForNotifications.toMutableSet())
			view.onCategoriesLoaded(NotificationCategory.allCategories)
		}, {
			// A failed load is only logged, and no view method is called.
			Timber.e(it)
		})
	}

	/**
	 * The write runs on the io scheduler and its outcome is only logged.
	 */
	fun saveSettings(blockedChats: Set<String>) {
		Timber.i("Saving new settings")

		// If no settings have been loaded yet, nothing is saved.
		settings?.let {
			Timber.i("Settings are non-null")

			// Other notification flags are kept, only the blocked list is replaced
			subscriptions += setAllSettingsUseCase.execute(
					SetAllSettingsUseCase.Params(
							it.isPushEnabled,
							it.isVibrationEnabled,
							it.isSoundEnabled,
							it.isLEDEnabled,
							blockedChats
					)
			)
					.subscribeOn(Schedulers.io())
					.subscribe({
						Timber.i("Saved new settings")
					}, {
						Timber.e(it)
					})
		}
	}

	interface View {

		fun onCategoriesLoaded(categories: List<NotificationCategory>)

		fun loadBlockedChats(chats: MutableSet<String>)

	}
}
