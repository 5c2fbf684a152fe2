/*
 * Exposes getDp inside an object: it takes a Float and returns an Int.
 */
package ru.brivavia.utils

import ru.brivavia.base.extensions.getDp

object DimensionUtils {
    fun dp(value: Float): Int = getDp(value)
}
