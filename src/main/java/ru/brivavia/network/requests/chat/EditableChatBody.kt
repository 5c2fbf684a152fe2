package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * editable lets every participant, not only admins, change the chain.
 */
class EditableChatBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("editable") val editable: Boolean
)
