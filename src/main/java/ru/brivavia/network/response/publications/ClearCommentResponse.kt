/*
 * Reads a comment result whose JSON "data" string is exposed as the comment property.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class ClearCommentResponse(
    @SerializedName("data")
    val comment: String,
) : BaseResponse()
