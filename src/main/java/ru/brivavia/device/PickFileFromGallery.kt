/*
 * Asks the file data source to pick files from the system, defaulting to single selection when
 * params is null.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickFileFromGallery(private val fileDataSource: FileDataSource) : SingleUseCase<List<File>, PickFileFromGallery.Params?>() {
    override fun execute(params: Params?): Single<List<File>> {
        return fileDataSource.pickFileFromSystem(params?.isMultiplePhotoSelection ?: false)
    }

    class Params(val isMultiplePhotoSelection: Boolean)
}
