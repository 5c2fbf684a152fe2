/*
 * One folder in a documents list; its id arrives as "folder_id".
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

class DocFolderResponse(
    @SerializedName("folder_id")
    val folderId: Long,
    val title: String
)
