/*
 * Wraps the TokenResponse that is read from the token key.
 */
package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

class AuthTokenResponse(
    val token: TokenResponse
) : BaseResponse()
