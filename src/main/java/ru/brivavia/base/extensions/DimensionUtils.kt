package ru.brivavia.base.extensions

import android.content.res.Resources
import android.util.TypedValue
import kotlin.math.roundToInt

object DimensionUtils {
    /**
     * Pixels for [dp] at the device density, rounded to the nearest pixel.
     */
    fun getDp(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).roundToInt()
}

fun getDp(dp: Float): Int = DimensionUtils.getDp(dp)
