/*
 * Maps a path string to a File without touching the file system.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Function

import java.io.File

internal object StringToFileMapper : Function<String, File> {
    override fun apply(it: String): File =
        File(it)
}
