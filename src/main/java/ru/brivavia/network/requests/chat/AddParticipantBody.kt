package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * Adds the users in userIds to chain chatId.
 */
class AddParticipantBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("user_ids") val userIds: List<Long>
)
