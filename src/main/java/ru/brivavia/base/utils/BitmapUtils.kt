package ru.brivavia.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File

object BitmapUtils {

    private const val JPEG_QUALITY = 90

    /** Writes [bitmap] as a JPEG into the cache directory, e.g. to share it. */
    fun createFileFromBitmap(context: Context, bitmap: Bitmap): File = writeJpeg(context, bitmap)

    /**
     * A JPEG copy of the image at [realPath], scaled down by a power of two while it stays at
     * least [width] x [height]. Null when the file is not a readable image.
     */
    fun getCompressFileFromGallery(context: Context, realPath: String, width: Int, height: Int): File? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(realPath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        while (bounds.outWidth / (sampleSize * 2) >= width && bounds.outHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2
        }
        val bitmap = BitmapFactory.decodeFile(realPath, BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return null
        return writeJpeg(context, bitmap)
    }

    /**
     * Turns the pixels of [file] upright by the EXIF orientation of the original at [realPath]
     * (a compressed copy has lost its EXIF) and returns [file].
     */
    fun rotateToCorrectOrientation(context: Context, file: File, realPath: String): File {
        val degrees = when (ExifInterface(realPath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return file
        }
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return file
        val rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, Matrix().apply { postRotate(degrees) }, true)
        return writeJpeg(context, rotated, file)
    }

    private fun writeJpeg(context: Context, bitmap: Bitmap,
                          file: File = File(File(context.cacheDir, "images").apply { mkdirs() }, "image_${System.nanoTime()}.jpg")): File {
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }
        return file
    }
}
