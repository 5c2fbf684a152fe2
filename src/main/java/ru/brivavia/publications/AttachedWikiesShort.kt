/*
 * Immutable record of a wiki's id, name, two URLs and short body text.
 */
package ru.brivavia.publications

data class AttachedWikiesShort(
	val id: Long,
	val name: String,
	val webUrl: String,
	val url: String,
	val bodyShortText: String)
