/*
 * Declares loading one wiki by its id as a Single.
 */
package ru.brivavia.wiki

import io.reactivex.Single
import ru.brivavia.files.Wiki

interface WikiNetworkGateway {
    fun loadWiki(wikiId: Long): Single<Wiki>
}
