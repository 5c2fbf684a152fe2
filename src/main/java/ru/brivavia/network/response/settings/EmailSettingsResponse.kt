/*
 * A BaseResponse whose data field carries an AllEmailSettings payload.
 */
package ru.brivavia.network.response.settings

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.settings.email.AllEmailSettings

class EmailSettingsResponse(
    val data: AllEmailSettings
) : BaseResponse()
