/*
 * Synchronously compresses video paths by passing the list unchanged to the video data source and
 * returning its files.
 */
package ru.brivavia.device

import java.io.File

import ru.brivavia.base.UseCase

class CompressVideosFromSharing(private val videoDataSource: VideoDataSource) : UseCase<List<File>, CompressVideosFromSharing.Params> {

    override fun execute(params: Params): List<File> {
        return videoDataSource.compressFiles(params.items)
    }

    class Params(val items: List<String>)
}
