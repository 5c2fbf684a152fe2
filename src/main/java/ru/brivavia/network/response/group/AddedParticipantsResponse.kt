/*
 * Splits users into those added and those invited; either list may be null, not only empty.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse
import ru.brivavia.network.response.UserResponse

class AddedParticipantsResponse(
	val added_to_group: List<UserResponse.User>?,
	val invited_to_group: List<UserResponse.User>?
) : BaseResponse()
