/*
 * Carries a list of AnnouncementSource entries read from the data field.
 */
package ru.brivavia.network.response.announcements

import ru.brivavia.network.response.BaseResponse

class AnnouncementSourceResponse(val data: List<AnnouncementSource>) : BaseResponse()
