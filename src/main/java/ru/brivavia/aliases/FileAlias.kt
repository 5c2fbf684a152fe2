package ru.brivavia.aliases

/**
 * A file found by its portal link: link downloads it under the name title.
 */
data class FileAlias(
    val link: String,
    val title: String
)
