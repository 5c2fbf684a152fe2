/*
 * Pairs chatId, written as chain_id, with the userIds list serialized under user_id.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class RemoveFromChainAdminsBody(
    @SerializedName("chain_id") val chatId: Long,
    @SerializedName("user_id") val userIds: List<Long>
)
