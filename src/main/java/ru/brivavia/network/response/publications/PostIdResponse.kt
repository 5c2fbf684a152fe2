package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

/**
 * The id of the publication just created.
 */
class PostIdResponse(
    @SerializedName("publication_id")
    val publicationId: Long
) : BaseResponse()
