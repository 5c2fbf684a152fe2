package ru.brivavia.device

import io.reactivex.Single

import java.io.File

interface FileDataSource {

    fun pickFileFromSystem(isMultiplePhotoSelection: Boolean): Single<List<File>>

    /**
     * Turns paths of files shared from other apps into files.
     */
    fun pickFileFromUri(list: List<String>): Single<List<File>>
}
