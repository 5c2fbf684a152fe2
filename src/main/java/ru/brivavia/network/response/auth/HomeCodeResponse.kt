/*
 * Response holding a code string and a uid.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class HomeCodeResponse(
    val code: String,
    val uid: String
) : BaseResponse()
