/*
 * Metadata of an uploaded file, the element type that uploadFiles returns.
 */
package ru.brivavia.files

data class FileInfo(
    val id: String,
    val title: String,
    val extension: String,
    val size: Long
)
