/*
 * Shared base for authentication step responses, giving the next step, a URL and a flag with an
 * optional URL for fetching a new app token.
 */
package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

open class BaseAuthResponse : BaseResponse() {
    /**
     * Only deserialization can assign this, because the setter is private; reading it before a
     * value is set throws.
     */
    @SerializedName("next_step")
    lateinit var nextStep: String
        private set

    @SerializedName("url")
    lateinit var url: String
        private set

    @SerializedName("get_new_app_token")
    var getNewAppToken: Boolean = false
        private set

    @SerializedName("get_new_app_token_url")
    var getNewAppTokenUrl: String? = null
        private set
}
