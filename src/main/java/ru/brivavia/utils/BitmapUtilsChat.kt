/*
 * Wraps two blocking BitmapUtils calls in Singles. The work runs on whichever thread subscribes,
 * not when the method is called.
 */
package ru.brivavia.utils

import android.content.Context
import io.reactivex.Single
import java.io.File
import java.io.IOException
import ru.brivavia.base.utils.BitmapUtils

/**
 * [BitmapUtils] as Singles, for the chat avatar upload.
 */
object BitmapUtilsChat {

    private const val MAX_SIZE = 1024

    /**
     * A null result from the helper becomes an IOException, so the Single fails instead of
     * emitting null, which RxJava 2 does not allow.
     */
    fun compressImage(context: Context, original: File): Single<File> = Single.fromCallable {
        BitmapUtils.getCompressFileFromGallery(context, original.absolutePath, MAX_SIZE, MAX_SIZE)
            ?: throw IOException("Не удалось прочитать изображение")
    }

    fun fixOrientation(context: Context, file: File, originalPath: String): Single<File> =
        Single.fromCallable { BitmapUtils.rotateToCorrectOrientation(context, file, originalPath) }
}
