package ru.brivavia.data.network

/**
 * An answer of the server whose status is not "ok": its error type, subtype and the messages it gives for
 * the user (the first of them is the exception's message).
 */
class ServerError(val errorType: String,
                  val errorSubtype: String?,
                  val messages: Map<String, String>) : Exception() {

    override val message: String?
        get() = messages.values.firstOrNull() ?: errorType
}
