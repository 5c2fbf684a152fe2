/*
 * Saves push-notification settings: execute copies each field of Params into a new AllSettings,
 * passes it to the settings data source and returns that source's Completable.
 */
package ru.brivavia.settings.push

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

/**
 * Устанавливает все настройки для push-нотификаций
 *
 */
class SetAllSettingsUseCase(val settingsDataSource: SettingsDataSource) : CompletableUseCase<SetAllSettingsUseCase.Params>() {
    override fun execute(params: Params): Completable = settingsDataSource.setAllSettings(
            AllSettings(
                    isPushEnabled = params.isPushEnabled,
                    isVibrationEnabled = params.isVibrationEnabled,
                    isSoundEnabled = params.isSoundEnabled,
                    isLEDEnabled = params.isLEDEnabled,
                    blockedChatsForNotifications = params.blockedChatsForNotifications
            )
    )

    /**
     * Holds the same five values as AllSettings; execute maps them by name, so a field added to
     * one must also be added to the other and to that mapping.
     */
    class Params(
            val isPushEnabled: Boolean,
            val isVibrationEnabled: Boolean,
            val isSoundEnabled: Boolean,
            val isLEDEnabled: Boolean,
            val blockedChatsForNotifications: Set<String>
    )
}
