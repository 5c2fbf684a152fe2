/*
 * Resolves aliases over the network into a group id, a user id or file info. Each method sends the
 * matching AliasService request through RestApi.prepareRequest, then maps the response down to the
 * field it needs. Every repository instance creates its own service once, at construction.
 */
package ru.brivavia.data.alias

import io.reactivex.Single
import ru.brivavia.aliases.AliasNetworkGateway
import ru.brivavia.aliases.FileAlias
import ru.brivavia.data.network.RestApi

class AliasRepository : AliasNetworkGateway {
    private val aliasService = RestApi.createService(AliasService::class.java)

    override fun getGroupAlias(name: String): Single<Long> {
        return RestApi.prepareRequest(aliasService.getGroupAlias(name))
            .map { it.group }
            .map { it.id }
    }

    override fun getDudeAlias(name: String): Single<Long> {
        return RestApi.prepareRequest(aliasService.getDudeAlias(name))
            .map { it.user }
            .map { it.id }
    }

    override fun getFileAlias(name: String): Single<FileAlias> {
        return RestApi.prepareRequest(aliasService.getFileAlias(name))
            .map { it.fileInfo }
    }
}
