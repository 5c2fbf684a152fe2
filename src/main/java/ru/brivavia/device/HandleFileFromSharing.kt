/*
 * Turns paths shared from other apps into files through the file source.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class HandleFileFromSharing(private val fileDataSource: FileDataSource) : SingleUseCase<List<File>, HandleFileFromSharing.Params>() {

    override fun execute(params: Params): Single<List<File>> {
        return fileDataSource.pickFileFromUri(params.list)
    }

    /**
     * The shared paths, as strings.
     */
    class Params(val list: List<String>)
}
