package ru.brivavia.network.response.auth

/**
 * url is the company host that the SMS login sends as company_host.
 */
class CompanyNetworkResponse(
    val title: String,
    val url: String
)
