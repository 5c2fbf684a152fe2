/*
 * Fetches the reference categories from the gateway. The params type Nothing? only admits null, so
 * there is no input.
 */
package ru.brivavia.files

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class GetReferences(private val filesNetworkGateway: FilesNetworkGateway): SingleUseCase<List<Category>, Nothing?>() {
    override fun execute(params: Nothing?): Single<List<Category>> = filesNetworkGateway.getReferences()
}
