package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

/**
 * grantType, clientSecret and code are given for custom forms, which open signed in by that code.
 */
class ResourceResponse(
    val id: Long,
    @SerializedName("resource_id")
    val resourceId: Long?,
    val type: String,
    val title: String?,
    val url: String?,
    @SerializedName("grant_type")
    val grantType: String?,
    @SerializedName("client_secret")
    val clientSecret: String?,
    val code: String?
)
