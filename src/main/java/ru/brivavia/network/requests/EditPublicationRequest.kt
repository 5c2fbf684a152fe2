/*
 * Bundles an id, text and an optional title, null by default.
 */
package ru.brivavia.network.requests

class EditPublicationRequest(
    val id: Long,
    val text: String,
    val title: String? = null
)
