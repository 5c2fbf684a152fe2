/*
 * Immutable wiki page value: numeric id plus optional name, URLs and HTML body.
 */
package ru.brivavia.files

data class Wiki(val id: Long,
                val name: String?,
                val webUrl: String?,
                val url: String?,
                val bodyHtml: String?)
