/*
 * Resolves a name to a FileAlias by passing Params.name straight to
 * AliasNetworkGateway.getFileAlias and returning that Single unchanged.
 */
package ru.brivavia.aliases

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetFileAlias(private val aliasNetworkGateway: AliasNetworkGateway) :
    SingleUseCase<FileAlias, GetFileAlias.Params>() {

    override fun execute(params: Params): Single<FileAlias> {
        return aliasNetworkGateway.getFileAlias(params.name)
    }

    class Params(val name: String)

}
