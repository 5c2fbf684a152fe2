/*
 * Wraps the single file it receives in a one-element list.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Function

import java.io.File

internal object PhotoFilesMapper : Function<File, List<File>> {
    override fun apply(it: File): List<File> =
        listOf(it)
}
