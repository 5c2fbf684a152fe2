/*
 * Fetches the current push-notification settings as a Single by delegating directly to the
 * settings data source, with no parameters.
 */
package ru.brivavia.settings.push

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

/**
 * Получает все настройки для push-нотификаций
 *
 */
class GetAllSettingsUseCase(val settingsDataSource: SettingsDataSource) : SingleUseCase<AllSettings, Void?>() {
    override fun execute(params: Void?): Single<AllSettings> = settingsDataSource.getAllSettings()
}
