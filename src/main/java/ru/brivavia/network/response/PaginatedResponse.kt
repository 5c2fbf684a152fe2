package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

/**
 * A page of a list; hasMore tells whether the next page exists.
 */
open class PaginatedResponse : BaseResponse() {
    @SerializedName("has_more")
    var hasMore: Boolean = false
        internal set
}
