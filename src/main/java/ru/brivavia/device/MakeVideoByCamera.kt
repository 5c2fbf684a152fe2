/*
 * Delegates camera capture to the video data source, returning its Single file; the parameter is
 * unused.
 */
package ru.brivavia.device

import io.reactivex.Single

import java.io.File

import ru.brivavia.base.SingleUseCase

class MakeVideoByCamera(private val videoDataSource: VideoDataSource) : SingleUseCase<File, Void?>() {
    override fun execute(params: Void?): Single<File> {
        return videoDataSource.makeVideoByCamera()
    }
}
