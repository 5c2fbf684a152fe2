/*
 * One document entry: its type plus an optional folder, attached file or wiki.
 */
package ru.brivavia.files

import ru.brivavia.publications.AttachedWikiesShort
import ru.brivavia.publications.Attachment

data class Doc(
    val documentType: DocumentType,
    val folder: DocFolder?,
    val file: Attachment?,
    val wiki: AttachedWikiesShort?
)
