package ru.brivavia.settings.email

import io.reactivex.Completable
import io.reactivex.Single

/**
 * The e-mail notification settings, kept on the server.
 */
interface EmailSettingsDataSource {
    fun getAllSettings(): Single<AllEmailSettings>
    fun setAllSettings(allSettings: AllEmailSettings): Completable
}
