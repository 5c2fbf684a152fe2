/*
 * Asks the photo data source to pick gallery photos as files, defaulting to single selection when
 * params is null.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickPhotosFromGallery(val photoDataSource: PhotoDataSource) : SingleUseCase<List<File>, PickPhotosFromGallery.Params?>() {

    override fun execute(params: Params?): Single<List<File>> {
        return photoDataSource.pickPhotosFromGallery(params?.isMultiplePhotoSelection ?: false)
    }

    class Params(val isMultiplePhotoSelection: Boolean)
}
