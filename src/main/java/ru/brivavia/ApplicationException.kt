package ru.brivavia

/**
 * Base of the app's own errors whose message is meant for the user.
 */
open class ApplicationException(message: String) : Exception(message)
