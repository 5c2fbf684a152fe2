/*
 * Immutable value for a typed document resource; equality, hashing and copy cover all eight
 * constructor properties.
 */
package ru.brivavia.files

data class Resource(val id: Long,
                    val resourceId: Long?,
                    val type: DocumentType,
                    val title: String?,
                    val url: String?,
                    val grantType: String?,
                    val clientSecret: String?,
                    val code: String?)
