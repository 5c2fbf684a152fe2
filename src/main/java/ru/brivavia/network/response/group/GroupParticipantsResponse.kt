/*
 * Returns a page of group users plus a nullable link from load_more_url for fetching more.
 */
package ru.brivavia.network.response.group

import com.google.gson.annotations.SerializedName

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.UserResponse

class GroupParticipantsResponse(
	val users: List<UserResponse.User>,
	@SerializedName("load_more_url")
	val loadMoreUrl: String?
) : BaseResponse()
