/*
 * Response to starting phone confirmation, carrying the id read from sms_confirmation_id.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class StartConfirmPhoneResponse(
    @SerializedName("sms_confirmation_id")
    val confirmationId: String
) : BaseResponse()
