/*
 * Response carrying a fileInfo object with the file's id, title, extension and Long size.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

class FileResponse : BaseResponse() {
    @SerializedName("fileInfo")
    lateinit var fileInfo: FileInfoResponse

    class FileInfoResponse(val id: String, val title: String, val extension: String, val size: Long)
}
