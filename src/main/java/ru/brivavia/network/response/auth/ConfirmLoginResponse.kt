/*
 * Login response carrying the confirm_id value alongside the shared step fields.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

class ConfirmLoginResponse(
    @SerializedName("confirm_id")
    val confirmId: String
) : BaseAuthResponse()
