/*
 * Groups resources under one category id, with an optional title.
 */
package ru.brivavia.files

data class Category(
    val id: Long,
    val title: String?,
    val resources: List<Resource>
)
