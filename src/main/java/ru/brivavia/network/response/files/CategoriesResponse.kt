/*
 * Carries category entries, which the JSON supplies under the key links rather than categories.
 */
package ru.brivavia.network.response.files

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse

class CategoriesResponse(
    @SerializedName("links")
    val categories: List<CategoryResponse>
) : BaseResponse()
