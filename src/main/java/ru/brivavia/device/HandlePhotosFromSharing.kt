/*
 * Passes shared photo strings unchanged to the photo data source's URI handler and returns its
 * Single of resulting files.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class HandlePhotosFromSharing(val photoDataSource: PhotoDataSource) : SingleUseCase<List<File>, HandlePhotosFromSharing.Params>() {

    override fun execute(params: HandlePhotosFromSharing.Params): Single<List<File>> {
        return photoDataSource.handlePhotoUri(params.array)
    }

    class Params(val array: List<String>)
}
