/*
 * Response whose JSON data object is deserialized into a FileAlias exposed as fileInfo.
 */
package ru.brivavia.network.response

import com.google.gson.annotations.SerializedName

import ru.brivavia.aliases.FileAlias

class FileAliasResponse : BaseResponse() {
    @SerializedName("data")
    lateinit var fileInfo: FileAlias
}
