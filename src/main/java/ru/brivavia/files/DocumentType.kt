/*
 * Document kinds keyed by text labels. parse returns null unless a label matches exactly, case
 * included.
 */
package ru.brivavia.files

enum class DocumentType(private val string: String) {
    FOLDER("Folder"),
    FILE("File"),
    WIKI("Wiki"),
    CUSTOM_FORM("CustomForm"),
    URL("URL");

    companion object {
        fun parse(value: String): DocumentType? =
            values().firstOrNull { it.string == value }
    }
}
