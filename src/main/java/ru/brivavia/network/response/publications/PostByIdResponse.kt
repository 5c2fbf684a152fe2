/*
 * Unwraps a single post that the JSON carries under the "message" key.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class PostByIdResponse(
    @SerializedName("message")
    val post: PostResponse,
) : BaseResponse()
