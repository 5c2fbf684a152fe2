package ru.brivavia.network.requests.chat

import com.google.gson.annotations.SerializedName

/**
 * The quoted files travel separately, as the file_ids query of the request.
 */
class QuoteMessageBody(
    @SerializedName("quote_message_id") val quoteMessageId: Long,
    @SerializedName("chain_id") val chainId: Long,
    @SerializedName("text") val message: String,
    @SerializedName("payload") val payload: String
)
