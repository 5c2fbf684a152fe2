package ru.brivavia.settings.push

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The push notification settings, kept on the device.
 */
interface SettingsDataSource {
    fun getAllSettings(): Single<AllSettings>
    fun setAllSettings(allSettings: AllSettings): Completable
}
