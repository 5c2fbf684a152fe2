/*
 * Turns a file into a multipart form part named attach, keeping the file's own name and typing its
 * contents with SingleChatPresenter.MEDIA_TYPE; the body reads the file only when the request is
 * written.
 */
package ru.brivavia.chat.chats

import io.reactivex.functions.Function

import java.io.File

import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

internal object FileToMultipartPartMapper : Function<File, MultipartBody.Part> {
    override fun apply(file: File): MultipartBody.Part =
        MultipartBody.Part.createFormData(
            "attach",
            file.name, file.asRequestBody(SingleChatPresenter.MEDIA_TYPE)
        )
}
