package ru.brivavia.data.files

import ru.brivavia.data.publications.toModel
import ru.brivavia.files.Category
import ru.brivavia.files.Doc
import ru.brivavia.files.DocFolder
import ru.brivavia.files.Docs
import ru.brivavia.files.DocumentType
import ru.brivavia.files.FileInfo
import ru.brivavia.files.Resource
import ru.brivavia.network.response.files.CategoryResponse
import ru.brivavia.network.response.files.DocFolderResponse
import ru.brivavia.network.response.files.DocResponse
import ru.brivavia.network.response.files.DocsResponse
import ru.brivavia.network.response.files.FileResponse
import ru.brivavia.network.response.files.ResourceResponse

fun FileResponse.FileInfoResponse.toModel() =
    FileInfo(id, title, extension, size)

fun DocsResponse.toModel() =
    Docs(parentFolderId, docs.map { it.toModel() }, loadMoreUrl)

/**
 * A documentType that parse returns null for throws here, which also fails the whole DocsResponse
 * mapping.
 */
fun DocResponse.toModel() =
    Doc(DocumentType.parse(documentType)!!, folder?.toModel(), file?.toModel(), wiki?.toModel())

fun DocFolderResponse.toModel() =
    DocFolder(title, folderId)

/**
 * Keeps only the URL; other response fields are dropped.
 */
fun TempLinkResponse.toModel() = url

fun CategoryResponse.toModel() =
    Category(
        id,
        title,
        resources.map { it.toModel() }
    )

/**
 * An unparsed type throws, failing the enclosing CategoryResponse mapping too.
 */
fun ResourceResponse.toModel() =
    Resource(
        id,
        resourceId,
        DocumentType.parse(type)!!,
        title,
        url,
        grantType,
        clientSecret,
        code
    )
