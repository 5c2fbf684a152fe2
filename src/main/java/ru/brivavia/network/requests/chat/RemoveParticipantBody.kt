package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * Removes the users in userIds from chain chatId.
 */
class RemoveParticipantBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("user_ids") val userIds: List<Long>
)
