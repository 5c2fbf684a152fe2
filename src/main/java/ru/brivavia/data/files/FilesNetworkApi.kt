/*
 * Wraps the file REST endpoints in Rx types and maps their response objects to domain models
 * through the extension functions below. The first page of documents is fetched by folder, group
 * and page, and later pages come from the loadMoreUrl carried in each Docs result. Uploads are
 * sent as multipart parts, and downloads go through the system download service with the session
 * token as a header.
 */
package ru.brivavia.data.files

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import ru.brivavia.data.RxSchedulers
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.data.network.RequestTokenInterceptor
import ru.brivavia.data.network.RestApi
import ru.brivavia.data.network.services.FilesService
import ru.brivavia.data.publications.toModel
import ru.brivavia.files.Category
import ru.brivavia.files.Doc
import ru.brivavia.files.DocFolder
import ru.brivavia.files.Docs
import ru.brivavia.files.DocumentType
import ru.brivavia.files.FileInfo
import ru.brivavia.files.FilesNetworkGateway
import ru.brivavia.files.Resource
import ru.brivavia.messenger.message.MessageFiles
import ru.brivavia.network.response.files.CategoryResponse
import ru.brivavia.network.response.files.DocFolderResponse
import ru.brivavia.network.response.files.DocResponse
import ru.brivavia.network.response.files.DocsResponse
import ru.brivavia.network.response.files.FileResponse
import ru.brivavia.network.response.files.ResourceResponse
import java.io.File
import java.net.URLConnection

/**
 * Requests run on rxSchedulers.io when subscribed. Files are uploaded one after another, and the
 * result keeps their order.
 */
class FilesNetworkApi(
    private val rxSchedulers: RxSchedulers,
    private val networkSettings: NetworkSettings,
    private val context: Context
) : FilesNetworkGateway {

    /**
     * The service is created once and shared by all calls on this instance.
     */
    private val filesService = RestApi.createService(FilesService::class.java)

    override fun getReferences(): Single<List<Category>> =
        RestApi.prepareRequest(filesService.getReferences())
            .map { response -> response.categories.map { it.toModel() } }
            .subscribeOn(rxSchedulers.io)

    /**
     * Null arguments are passed to the service as they are.
     */
    override fun getDocs(parentFolderId: Long?, groupId: Long?, page: Int?): Single<Docs> =
        RestApi.prepareRequest(filesService.getDocs(parentFolderId, groupId, page))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * The loadMoreUrl comes from a Docs result returned by getDocs or by an earlier call to this
     * method.
     */
    override fun getMoreDocs(loadMoreUrl: String): Single<Docs> =
        RestApi.prepareRequest(filesService.getMoreDocs(loadMoreUrl))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    override fun getTempLink(fileId: String): Single<String> =
        RestApi.prepareRequest(filesService.getTempLink(fileId))
            .map { it.toModel() }
            .subscribeOn(rxSchedulers.io)

    /**
     * Each attachment's url is a local path. Videos sent from the chat go to the video service,
     * everything else to the file storage.
     */
    override fun uploadFiles(filePaths: MessageFiles, isFromChat: Boolean): Single<List<FileInfo>> =
        Observable.fromIterable(filePaths.data)
            .concatMapSingle { attachment ->
                val file = File(attachment.url!!)
                // The type is guessed only from the file extension, and an unknown extension gives
                // null, which falls back to the octet-stream default.
                val mediaType = URLConnection.guessContentTypeFromName(file.name) ?: DEFAULT_MEDIA_TYPE
                // Each file goes in a form part named "attach" with its own file name, and a type
                // string that cannot be parsed gives a null media type.
                val part = MultipartBody.Part.createFormData(MULTIPART_NAME, file.name, file.asRequestBody(mediaType.toMediaTypeOrNull()))
                // For example, "video/mp4" counts as a video, while "image/png" counts only when
                // the attachment is flagged as a video from a file.
                val isVideo = attachment.isVideoFromFile || mediaType.startsWith("video/")
                // A video that is not from the chat still goes to uploadFile.
                val upload = if (isFromChat && isVideo) filesService.uploadChatVideo(part) else filesService.uploadFile(part)
                // concatMapSingle waits for this upload before starting the next one, and one
                // failure ends the chain with an error, dropping earlier results; an empty list
                // gives an empty result.
                RestApi.prepareRequest(upload.singleOrError())
            }
            .map { it.fileInfo.toModel() }
            .toList()
            .subscribeOn(rxSchedulers.io)

    /**
     * Hands the download to the system DownloadManager, which saves the file under Downloads and
     * broadcasts ACTION_DOWNLOAD_COMPLETE when done.
     */
    override fun downloadFile(sourceUrl: String, filename: String): Completable =
        Completable.fromAction {
            // The id returned by enqueue is ignored, so the Completable finishes once the download
            // is queued, not once it is done.
            val request = DownloadManager.Request(Uri.parse(sourceUrl))
                .setTitle(filename)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            (networkSettings.authToken ?: networkSettings.limitedToken)?.let {
                // The full auth token is used before the limited one, and with neither one the
                // request has no auth header.
                request.addRequestHeader(RequestTokenInterceptor.AUTH_HEADER, "OAuth $it")
            }
            (context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
        }.subscribeOn(rxSchedulers.io)

    private companion object {
        const val MULTIPART_NAME = "attach"
        const val DEFAULT_MEDIA_TYPE = "application/octet-stream"
    }
}

fun FileResponse.FileInfoResponse.toModel() =
    FileInfo(id, title, extension, size)

/**
 * loadMoreUrl is kept so that getMoreDocs can fetch the next page.
 */
fun DocsResponse.toModel() =
    Docs(parentFolderId, docs.map { it.toModel() }, loadMoreUrl)

/**
 * If DocumentType.parse returns null, the !! throws, and inside map this makes the whole Single
 * fail.
 */
fun DocResponse.toModel() =
    Doc(DocumentType.parse(documentType)!!, folder?.toModel(), file?.toModel(), wiki?.toModel())

fun DocFolderResponse.toModel() =
    DocFolder(title, folderId)

/**
 * Only the url is kept from the response.
 */
fun TempLinkResponse.toModel() = url

fun CategoryResponse.toModel() =
    Category(
        id,
        title,
        resources.map { it.toModel() }
    )

/**
 * The same null rule for DocumentType.parse applies here, so one unparsed resource fails the whole
 * category list.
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
