/*
 * Loads and saves email notification settings through the REST service. Reading unwraps the
 * response's data field. Saving turns the prepared Single into a Completable that drops the
 * response and passes on only success or error.
 */
package ru.brivavia.data.settings.email

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.data.network.RestApi
import ru.brivavia.settings.email.AllEmailSettings
import ru.brivavia.settings.email.EmailSettingsDataSource

class EmailSettingsRepository : EmailSettingsDataSource {

    private val emailSettingsService = RestApi.createService(EmailSettingsService::class.java)

    override fun getAllSettings(): Single<AllEmailSettings> {
        return RestApi.prepareRequest(emailSettingsService.getEmailSettings())
            .map { it.data }
    }

    override fun setAllSettings(allSettings: AllEmailSettings): Completable {
        return Completable.fromSingle(
            RestApi.prepareRequest(emailSettingsService.setEmailSettings(allSettings))
        )
    }
}
