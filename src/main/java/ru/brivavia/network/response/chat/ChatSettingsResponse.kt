package ru.brivavia.network.response.chat

import com.google.gson.annotations.SerializedName

/**
 * isEditable lets every participant, not only admins, change the chain.
 */
class ChatSettingsResponse(
    @SerializedName("is_editable")
    val isEditable: Boolean
)
