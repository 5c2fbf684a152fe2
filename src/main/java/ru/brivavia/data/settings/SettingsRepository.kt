/*
 * Keeps notification preferences in the app's default SharedPreferences under fixed keys. Reads
 * and writes are wrapped in Rx sources subscribed on the io scheduler so disk access leaves the
 * caller's thread. Both sides use the same key constants, so what setAllSettings stores is what
 * getAllSettings reads back.
 */
package ru.brivavia.data.settings

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.data.RxSchedulers
import ru.brivavia.settings.push.AllSettings
import ru.brivavia.settings.push.SettingsDataSource

class SettingsRepository(
    context: Context,
    private val rxSchedulers: RxSchedulers
) : SettingsDataSource {

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    override fun getAllSettings(): Single<AllSettings> {
        return Single.fromCallable {
            // Missing flags default to true and a missing blocked-chat set defaults to an empty
            // set, so a fresh install reports every notification option enabled and no chats
            // blocked.
            AllSettings(
                isPushEnabled = prefs.getBoolean(IS_PUSH_ENABLED, true),
                isVibrationEnabled = prefs.getBoolean(IS_VIBRATION_ENABLED, true),
                isSoundEnabled = prefs.getBoolean(IS_SOUND_ENABLED, true),
                isLEDEnabled = prefs.getBoolean(IS_LED_ENABLED, true),
                blockedChatsForNotifications = prefs.getStringSet(BLOCKED_CHATS_FOR_NOTIFICATIONS, LinkedHashSet()) as MutableSet<String>
            )
        }.subscribeOn(rxSchedulers.io)
    }

    override fun setAllSettings(allSettings: AllSettings): Completable {
        return Completable.fromAction {
            // commit writes synchronously, which is acceptable because the action runs on the io
            // scheduler. Its boolean result is not checked.
            prefs.edit()
                .putBoolean(IS_PUSH_ENABLED, allSettings.isPushEnabled)
                .putBoolean(IS_VIBRATION_ENABLED, allSettings.isVibrationEnabled)
                .putBoolean(IS_SOUND_ENABLED, allSettings.isSoundEnabled)
                .putBoolean(IS_LED_ENABLED, allSettings.isLEDEnabled)
                .putStringSet(BLOCKED_CHATS_FOR_NOTIFICATIONS, allSettings.blockedChatsForNotifications)
                .commit()
        }.subscribeOn(rxSchedulers.io)
    }

    private companion object {
        const val IS_PUSH_ENABLED = "settings.is_push_enabled"
        const val IS_VIBRATION_ENABLED = "settings.is_vibration_enabled"
        const val IS_SOUND_ENABLED = "settings.is_sound_enabled"
        const val IS_LED_ENABLED = "settings.is_led_enabled"
        const val BLOCKED_CHATS_FOR_NOTIFICATIONS = "settings.blocked_chats_for_notifications"
    }
}
