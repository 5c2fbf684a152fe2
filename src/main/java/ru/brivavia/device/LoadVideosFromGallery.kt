/*
 * Returns the video data source's Single of gallery strings, ignoring the Void? parameter
 * entirely.
 */
package ru.brivavia.device

import io.reactivex.Single

import ru.brivavia.base.SingleUseCase

class LoadVideosFromGallery(private val videoDataSource: VideoDataSource) : SingleUseCase<List<String>, Void?>() {

    override fun execute(params: Void?): Single<List<String>> {
        return videoDataSource.loadVideoFromGallery()
    }
}
