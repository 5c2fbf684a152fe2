package ru.brivavia.device

import io.reactivex.Single

import java.io.File

interface PhotoDataSource {

    fun pickPhotosFromGallery(isMultiplePhotoSelection: Boolean): Single<List<File>>

    fun loadPhotoFromGallery(): Single<List<String>>

    fun makePhotoByCamera(): Single<File>

    /**
     * Turns paths of photos shared from other apps into files.
     */
    fun handlePhotoUri(array: List<String>): Single<List<File>>
}
