/*
 * Resolves a name to a Long by passing Params.name straight to AliasNetworkGateway.getGroupAlias
 * and returning that Single unchanged.
 */
package ru.brivavia.aliases

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetGroupAlias(private val aliasNetworkGateway: AliasNetworkGateway) :
    SingleUseCase<Long, GetGroupAlias.Params>() {

    override fun execute(params: Params): Single<Long> {
        return aliasNetworkGateway.getGroupAlias(params.name)
    }

    class Params(val name: String)

}
