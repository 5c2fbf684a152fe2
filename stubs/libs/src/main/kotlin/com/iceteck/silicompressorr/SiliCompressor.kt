// Stand-in for SiliCompressor (com.iceteck.silicompressorr.SiliCompressor): a small replacement written from the app's calls.
// It does not transcode: compressVideo copies the video into the destination folder and returns the copy's path.
package com.iceteck.silicompressorr

import android.content.Context
import java.io.File

class SiliCompressor private constructor() {

    fun compressVideo(videoFilePath: String, destinationDir: String): String {
        val source = File(videoFilePath)
        val dir = File(destinationDir).apply { mkdirs() }
        val target = File(dir, "VIDEO_${System.currentTimeMillis()}.${source.extension.ifEmpty { "mp4" }}")
        return source.copyTo(target, overwrite = true).absolutePath
    }

    companion object {
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun with(context: Context): SiliCompressor = SiliCompressor()
    }
}
