/*
 * Wraps the files gateway's temporary-link request: execute passes Params.fileId to getTempLink
 * and returns its Single unchanged.
 */
package ru.brivavia.files

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase

class GetTempFileLink(private val filesNetworkGateway: FilesNetworkGateway) : SingleUseCase<String, GetTempFileLink.Params>() {

    override fun execute(params: GetTempFileLink.Params): Single<String> {
        return filesNetworkGateway.getTempLink(params.fileId)
    }

    class Params(val fileId: String)
}
