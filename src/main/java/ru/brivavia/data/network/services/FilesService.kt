/*
 * Declares the Retrofit calls for files: multipart upload of files and chat videos, streamed
 * download, paged document listing by folder and group, temporary links and a favorites list.
 * Every call sends the same fixed custom header.
 */
package ru.brivavia.data.network.services

import io.reactivex.Observable
import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

import ru.brivavia.network.response.files.CategoriesResponse
import ru.brivavia.network.response.files.DocsResponse
import ru.brivavia.network.response.files.FileResponse
import ru.brivavia.data.files.TempLinkResponse

interface FilesService {
    /**
     * Uploads return an Observable rather than a Single, with the whole file sent as one multipart
     * part.
     */
    @POST("api/v2/files/upload_file")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @Multipart
    fun uploadFile(@Part file: MultipartBody.Part): Observable<FileResponse>

    @POST("api/v3/videos/upload")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @Multipart
    fun uploadChatVideo(@Part file: MultipartBody.Part): Observable<FileResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    @Streaming
    fun downloadFile(@Url url: String): Single<Response<ResponseBody>>

    /**
     * Null arguments are omitted from the query string, so all three filters are optional.
     */
    @GET("api/v3/files/all_docs")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getDocs(
            @Query("parent_folder_id") parentFolderId: Long?,
            @Query("group_id") groupId: Long?,
            @Query("page") page: Int?
    ): Single<DocsResponse>

    @GET
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getMoreDocs(
            @Url url: String
    ): Single<DocsResponse>

    @GET("api/v2/templink/getlink")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getTempLink(
            @Query("file_id") fileId: String
    ): Single<TempLinkResponse>

    @GET("api/v2/MobileIntranet/FavoritesJson")
    @Headers("CUSTOM_TOKEN_KEY:DUMB_VALUE")
    fun getReferences(): Single<CategoriesResponse>
}
