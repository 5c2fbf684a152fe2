/*
 * Returns the MD5 of the string's UTF-8 bytes as 32 lowercase hex characters.
 */
@file:JvmName("ImageAdapterKt")

package ru.brivavia.fullscreenimage

import java.security.MessageDigest

/**
 * Create md5 by String
 */
fun String.getMd5(): String {
    val bytes = MessageDigest.getInstance("MD5").digest(this.toByteArray())
    return bytes.joinToString("") {
        "%02x".format(it)
    }
}
