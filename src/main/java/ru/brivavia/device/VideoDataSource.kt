/*
 * Declares the video operations the use cases call: gallery picking, loading and camera capture as
 * Singles, and compression synchronously.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

interface VideoDataSource {

    fun pickVideosFromGallery(isMultipleVideoSelection : Boolean) : Single<List<File>>

    fun loadVideoFromGallery() : Single<List<String>>

    fun makeVideoByCamera() : Single<File>

    fun compressFile(path: String) : String

    fun compressFiles(items: List<String>) : List<File>

}
