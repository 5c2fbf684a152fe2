/*
 * JSON body that forwards message messageId into chain chainId, with payload sent as is.
 */
package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

class ForwardMessageBody(
    @SerializedName("message_id") val messageId: Long,
    @SerializedName("chain_id") val chainId: Long,
    @SerializedName("payload") val payload: String
)
