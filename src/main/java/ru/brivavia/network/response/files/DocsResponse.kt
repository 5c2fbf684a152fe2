/*
 * Describes one page of documents: the docs list, an optional parent folder id and a nullable URL
 * for loading more.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class DocsResponse(
        @SerializedName("parent_folder_id")
        val parentFolderId: String?,
        @SerializedName("docs")
        val docs: List<DocResponse>,
        @SerializedName("load_more_url")
        val loadMoreUrl: String?
) : BaseResponse()
