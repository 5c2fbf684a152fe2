package ru.brivavia.network.response.files

/**
 * One group of intranet links.
 */
class CategoryResponse(
    val id: Long,
    val title: String?,
    val resources: List<ResourceResponse>
)
