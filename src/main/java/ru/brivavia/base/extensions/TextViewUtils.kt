package ru.brivavia.base.extensions

import android.graphics.drawable.Drawable
import android.widget.TextView

object TextViewUtils {
    fun setDrawableLeft(textView: TextView, drawable: Drawable?) = textView.setDrawableLeft(drawable)
}

/**
 * Replaces only the left compound drawable (null removes it); the other three are kept.
 */
fun TextView.setDrawableLeft(drawable: Drawable?) {
    val drawables = compoundDrawables
    setCompoundDrawablesWithIntrinsicBounds(drawable, drawables[1], drawables[2], drawables[3])
}
