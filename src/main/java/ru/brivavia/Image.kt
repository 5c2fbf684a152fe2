package ru.brivavia

/**
 * Avatar or photo in three sizes; any of them may be missing.
 */
data class Image(val thumb: String?, val thumbX2: String?, val large: String?) {

    /** The largest size present. */
    val maxAvailable: String?
        get() = large ?: thumbX2 ?: thumb
}
