package ru.brivavia.base.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

object DrawableUtils {
    /**
     * Loads vector drawables too on API levels without native vector support.
     */
    fun loadVector(@DrawableRes id: Int, context: Context): Drawable = AppCompatResources.getDrawable(context, id)!!

    /**
     * Shows [checked] in the checked state and [unchecked] otherwise, e.g. as a CheckBox button.
     */
    fun makeCheckedSelector(context: Context, @DrawableRes checked: Int, @DrawableRes unchecked: Int): Drawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_checked), loadVector(checked, context))
            addState(intArrayOf(), loadVector(unchecked, context))
        }
}

fun loadVector(@DrawableRes id: Int, context: Context): Drawable = DrawableUtils.loadVector(id, context)

fun Context.makeCheckedSelector(@DrawableRes checked: Int, @DrawableRes unchecked: Int): Drawable =
    DrawableUtils.makeCheckedSelector(this, checked, unchecked)
