/*
 * Resolves a name to a Long by passing Params.name straight to AliasNetworkGateway.getDudeAlias
 * and returning that Single unchanged.
 */
package ru.brivavia.aliases

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetDudeAlias(private val aliasNetworkGateway: AliasNetworkGateway) :
    SingleUseCase<Long, GetDudeAlias.Params>() {

    override fun execute(params: Params): Single<Long> {
        return aliasNetworkGateway.getDudeAlias(params.name)
    }

    class Params(val name: String)

}
