/*
 * A page of docs; loadMoreUrl, when present, can fetch the next page.
 */
package ru.brivavia.files

data class Docs(
    val parentFolderId: String?,
    val docs: List<Doc>,
    val loadMoreUrl: String?
)
