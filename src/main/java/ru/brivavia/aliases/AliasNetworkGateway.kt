package ru.brivavia.aliases

import io.reactivex.Single

/**
 * Resolves the aliases of portal links: a group or a user to its id, a file to its download link.
 */
interface AliasNetworkGateway {
    fun getGroupAlias(name: String): Single<Long>
    fun getDudeAlias(name: String): Single<Long>
    fun getFileAlias(name: String): Single<FileAlias>
}
