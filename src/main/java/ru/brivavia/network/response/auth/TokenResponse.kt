package ru.brivavia.network.response.auth

import com.google.gson.annotations.SerializedName

/**
 * A client token has no user (userId stays 0) and no URLs; a user token carries the URLs of the
 * user's network.
 */
class TokenResponse(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("user_id")
    val userId: Long,
    @SerializedName("base_url")
    val baseUrl: String?,
    @SerializedName("api_url")
    val apiUrl: String?
)
