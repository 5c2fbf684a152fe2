/*
 * Envelope fields that every response subclass shares; Gson fills them and maps the snake_case
 * keys through SerializedName.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

open class BaseResponse {
    lateinit var status: String
        internal set

    lateinit var error: String
        internal set

    @SerializedName("error_subtype")
    var errorSubtype: String? = null
        internal set

    @SerializedName("error_messages")
    lateinit var messages: HashMap<String, String>
        internal set

    /**
     * The comparison ignores case, so "OK" and "ok" both count as success; it throws if status was
     * never set.
     */
    fun isSuccessful() = status.lowercase() == "ok"
}
