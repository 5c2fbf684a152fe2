package ru.brivavia.utils

import android.graphics.Bitmap
import android.graphics.Canvas

object BitmapDataUtils {
    /**
     * A copy of [base] with [overlay] drawn over its center, e.g. a play icon on a video preview.
     */
    fun overlay(base: Bitmap, overlay: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(base.width, base.height, base.config ?: Bitmap.Config.ARGB_8888)
        Canvas(result).apply {
            drawBitmap(base, 0f, 0f, null)
            drawBitmap(overlay, (base.width - overlay.width) / 2f, (base.height - overlay.height) / 2f, null)
        }
        return result
    }
}
