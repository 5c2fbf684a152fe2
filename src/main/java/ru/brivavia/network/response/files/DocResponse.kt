package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.publications.AttachedWikiesShortResponse
import ru.brivavia.network.response.publications.AttachmentResponse

/**
 * documentType ("Folder", "File" or "Wiki") tells which one of folder, file and wiki is set.
 */
class DocResponse(
    @SerializedName("document_type")
    val documentType: String,
    val folder: DocFolderResponse?,
    val file: AttachmentResponse?,
    val wiki: AttachedWikiesShortResponse?
)
