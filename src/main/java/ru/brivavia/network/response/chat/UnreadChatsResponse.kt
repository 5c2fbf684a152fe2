/*
 * Holds the list of Long values returned in its data field.
 */
package ru.brivavia.network.response.chat

import ru.brivavia.network.response.BaseResponse

class UnreadChatsResponse(val data: List<Long>) : BaseResponse()
