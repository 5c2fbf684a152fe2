/*
 * Wraps a single group, reusing the Group type nested in GroupsResponse.
 */
package ru.brivavia.network.response.group

import ru.brivavia.network.response.BaseResponse

class GroupResponse(
	val group: GroupsResponse.Group
) : BaseResponse()
