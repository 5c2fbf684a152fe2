/*
 * Login response listing companies, plus the shared auth step fields.
 */
package ru.brivavia.network.response.auth

class CompaniesLoginResponse(
    val companies: List<CompanyNetworkResponse>
) : BaseAuthResponse()
