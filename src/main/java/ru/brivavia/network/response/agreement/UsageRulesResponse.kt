/*
 * Maps the usage rules title, the rules text and the acceptance URL from their JSON keys into a
 * response model.
 */
package ru.brivavia.network.response.agreement

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class UsageRulesResponse(
    @SerializedName("usage_rules_title")
    val agreementTitle: String,
    @SerializedName("usage_rules_text")
    val agreementText: String,
    @SerializedName("url")
    val acceptUrl: String
) : BaseResponse()
