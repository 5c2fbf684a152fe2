/*
 * Uploads message files through the files gateway and returns one Single with the resulting
 * FileInfo list.
 */
package ru.brivavia.files

import io.reactivex.Single
import ru.brivavia.base.SingleUseCase
import ru.brivavia.messenger.message.MessageFiles

class UploadFiles(private val filesNetworkGateway: FilesNetworkGateway) : SingleUseCase<List<FileInfo>,
        UploadFiles.Params>() {

    override fun execute(params: UploadFiles.Params): Single<List<FileInfo>> {
        return filesNetworkGateway.uploadFiles(params.filePaths, params.isFromChat)
    }

    /**
     * isFromChat defaults to false, so callers outside chat may leave it out.
     */
    class Params(val filePaths: MessageFiles, val isFromChat: Boolean = false)

}
