package ru.brivavia.files

/**
 * A folder among the group documents; folderId opens its contents.
 */
data class DocFolder(
    val title: String,
    val folderId: Long
)
