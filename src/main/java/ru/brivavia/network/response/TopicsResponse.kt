/*
 * Server response carrying the list of topics, on top of BaseResponse.
 */
package ru.brivavia.network.response

import ru.brivavia.topic.Topic

class TopicsResponse(val topics: List<Topic>) : BaseResponse()
