/*
 * Chooses which agreement text to load: given a url, it fetches the registration agreement from
 * that url; without one, it fetches the updated agreement.
 */
package ru.brivavia.auth

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetAgreementText(private val networkGateway: AuthNetworkGateway): SingleUseCase<UsageRules, GetAgreementText.Params>() {
    override fun execute(params: Params): Single<UsageRules> {
        return if (params.url != null) {
            networkGateway.getRegistrationAgreementText(params.url)
        } else networkGateway.getUpdatedAgreementText()
    }

    /**
     * @param url is "null" if Policy update is required
     */
    class Params(val url: String?)
}
