/*
 * Use case that lists the companies the gateway returns for a phone number; Params carries only
 * that number, passed through unchanged.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetAvailableCompanies(private val networkGateway: AuthNetworkGateway) : SingleUseCase<List<CompanyNetwork>, GetAvailableCompanies.Params>() {
    override fun execute(params: Params): Single<List<CompanyNetwork>> =
        networkGateway.getCompanies(params.phoneNumber)

    class Params(val phoneNumber: String)
}
