/*
 * Asks the video data source to pick gallery videos as files, defaulting to single selection when
 * params is null or absent.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class PickVideosFromGallery(private val videoDataSource: VideoDataSource) : SingleUseCase<List<File>, PickVideosFromGallery.Params?>() {

    override fun execute(params: Params?): Single<List<File>> {
        return videoDataSource.pickVideosFromGallery(params?.isMultipleVideoSelection ?: false)
    }

    class Params(val isMultipleVideoSelection: Boolean)
}
