/*
 * Holds a reward record that Gson fills from the JSON keys named in each @SerializedName, where
 * skills may come back null.
 */
package ru.brivavia.network.response.rewards

import com.google.gson.annotations.SerializedName

class RewardForSendResponse(
    @SerializedName("id")
    val id: Long,
    @SerializedName("title")
    val title: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("large_icon")
    val largeIcon: String,
    @SerializedName("skills")
    val skills: String?,
    @SerializedName("available_amount")
    val availableAmount: Int
)
