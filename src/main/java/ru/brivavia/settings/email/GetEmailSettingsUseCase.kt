package ru.brivavia.settings.email

import ru.brivavia.base.SingleUseCase

/**
 * Takes no input, so callers pass null.
 */
class GetEmailSettingsUseCase(private val settingsDataSource: EmailSettingsDataSource): SingleUseCase<AllEmailSettings,Void?>(){
    override fun execute(params: Void?) = settingsDataSource.getAllSettings()
}
