/*
 * Wraps the metadata of one file, read from the JSON key file_info.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class FileResponse : BaseResponse() {

    @SerializedName("file_info")
    lateinit var fileInfo: FileInfoResponse

    /**
     * size is a Long, so values beyond the Int range still fit.
     */
    class FileInfoResponse(
            val id: String,
            val title: String,
            val extension: String,
            val size: Long
    )
}
