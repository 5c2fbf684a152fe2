package ru.brivavia.network.requests

import com.google.gson.annotations.SerializedName

/**
 * Sent by the chat hub when userId has read messages of chain chainId.
 */
class MessageReadEvent(
    @SerializedName("chain_id") val chainId: Long,
    @SerializedName("user_id") val userId: Long
)
