/*
 * Delegates camera capture to the photo data source, returning its Single file; the parameter is
 * unused.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class MakePhotoByCamera(val photoDataSource: PhotoDataSource) :  SingleUseCase<File, Void?>(){
    override fun execute(params: Void?): Single<File> {
        return photoDataSource.makePhotoByCamera()
    }
}
