package ru.brivavia.network.response.auth

import ru.brivavia.network.response.BaseResponse

/**
 * The network found by its address (and login); home_url names the server that issues the home code.
 */
class NetworkInfoResponse(
    val network: Network
) : BaseResponse()
