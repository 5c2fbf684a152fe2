/*
 * Animates a view's background from startColor to endColor, blending the ARGB channels on each
 * frame over ValueAnimator's default duration; Java callers reach it through the
 * ColorChangingAnimation class.
 */
@file:JvmName("ColorChangingAnimation")

package ru.brivavia.utils.helpers

import android.animation.ValueAnimator
import android.view.View
import androidx.vectordrawable.graphics.drawable.ArgbEvaluator

fun change(view: View, startColor: Int, endColor: Int) {
    val colorAnimation = ValueAnimator()
    colorAnimation.setIntValues(startColor, endColor)
    colorAnimation.setEvaluator(ArgbEvaluator())
    colorAnimation.addUpdateListener { animator ->
        view.setBackgroundColor(animator.animatedValue as Int)
    }
    colorAnimation.start()
}
