/*
 * Serializes chatId as chain_id and the userIds list under user_id.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class AddChainAdminBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("user_id") val userIds: List<Long>
)
