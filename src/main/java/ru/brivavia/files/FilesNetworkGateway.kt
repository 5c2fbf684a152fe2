/*
 * Network operations for files: reference categories, paged doc listing, temporary links, uploads
 * and downloads, each exposed as an RxJava Single or Completable.
 */
package ru.brivavia.files

import io.reactivex.Completable
import io.reactivex.Single

import ru.brivavia.messenger.message.MessageFiles

interface FilesNetworkGateway {

    fun getReferences(): Single<List<Category>>

    fun getDocs(parentFolderId: Long?, groupId: Long?, page: Int?): Single<Docs>

    /**
     * Loads the next page from a URL such as Docs.loadMoreUrl.
     */
    fun getMoreDocs(loadMoreUrl: String): Single<Docs>

    fun getTempLink(fileId: String): Single<String>

    fun uploadFiles(filePaths: MessageFiles, isFromChat: Boolean): Single<List<FileInfo>>

    /**
     * Use [sourceUrl] to download file with [filename] name
     */
    fun downloadFile(sourceUrl: String, filename: String): Completable
}
