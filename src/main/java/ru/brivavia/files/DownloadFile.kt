/*
 * Wraps FilesNetworkGateway.downloadFile as a Completable use case.
 */
package ru.brivavia.files

import io.reactivex.Completable

import ru.brivavia.base.CompletableUseCase

/**
 * Use [Params.sourceUrl] to download file with [Params.filename] name
 */
class DownloadFile(
    private val filesNetworkGateway: FilesNetworkGateway
) : CompletableUseCase<DownloadFile.Params>() {

    /**
     * Both values are forwarded to the gateway unchanged, with no checks on the URL or name.
     */
    class Params(val sourceUrl: String, val filename: String)

    override fun execute(params: Params): Completable =
        filesNetworkGateway.downloadFile(params.sourceUrl, params.filename)
}
