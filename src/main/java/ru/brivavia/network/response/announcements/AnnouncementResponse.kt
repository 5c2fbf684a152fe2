/*
 * Carries a list of announcements read from the response's data field.
 */
package ru.brivavia.network.response.announcements

import ru.brivavia.network.response.BaseResponse

class AnnouncementResponse(val data: List<Announcement>) : BaseResponse()
