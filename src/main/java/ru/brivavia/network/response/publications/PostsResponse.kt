/*
 * Reads one list of posts from the "messages" key, with the optional load_more_url string beside
 * it.
 */
package ru.brivavia.network.response.publications

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class PostsResponse(
    @SerializedName("messages")
    val posts: List<PostResponse>,
    @SerializedName("load_more_url")
    val loadMoreUrl: String?,
) : BaseResponse()
