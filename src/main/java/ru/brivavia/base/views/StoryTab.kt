/*
 * Draws a pill-shaped progress bar. A full-width grey track sits under a white fill whose width is
 * previousValue percent of the view width. reset animates previousValue from its current value to
 * 100 over five seconds and redraws on every frame. setActivated and setInactivated cancel any
 * running animation and jump to 100 or 0. onDraw paints the track before the fill, so the fill
 * lies on top.
 */
package ru.brivavia.base.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import ru.team.R

import timber.log.Timber

class StoryTab @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val paint: Paint
    private var foregroundColor = ContextCompat.getColor(context, R.color.white)
    private var backColor = ContextCompat.getColor(context, R.color.grey400)
    private var floatAnimator: ValueAnimator? = null
    private var previousValue: Float = 0f

    init {
        paint = Paint()
    }

    private fun drawBackground(canvas: Canvas?) {
        Timber.i("Redrawing background")
        paint.style = Paint.Style.FILL
        paint.color = backColor
        Timber.i("Width: $width, height: #$height")
        val width = width.toFloat()
        val height = height.toFloat()
        // Two circles of diameter height at the ends, plus a rectangle between their centres, form
        // a capsule. For width 200 and height 10 this gives circles over 0..10 and 190..200 and a
        // rectangle over 5..195.
        canvas?.drawOval(0.0F, 0.0F, height, height, paint)
        canvas?.drawOval(width - height, 0.0F, width, height, paint)
        canvas?.drawRect(height / 2, 0.0F, width - height / 2, height, paint)
    }

    private fun drawForeground(canvas: Canvas?) {
        Timber.i("Redrawing foreground")
        // At 0 percent no fill is drawn, so an inactive tab shows only the track.
        if (previousValue == 0f) {
            return
        }
        paint.style = Paint.Style.FILL
        paint.color = foregroundColor
        // The fill width scales with progress. previousValue 50 on a 200-wide view gives 100, so
        // the right cap spans 90..100.
        val width = (width * previousValue / 100)
        val height = height.toFloat()
        canvas?.drawOval(0.0F, 0.0F, height, height, paint)
        canvas?.drawOval(width - height, 0.0F, width, height, paint)
        canvas?.drawRect(height / 2, 0.0F, width - height / 2, height, paint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawBackground(canvas)
        drawForeground(canvas)
    }

    fun reset() {
        Timber.i("Reset called")
        animateWidth()
    }

    fun setActivated() {
        // Cancelling first stops a running animation from overwriting the fixed value on its next
        // frame.
        floatAnimator?.cancel()
        previousValue = 100F
        invalidate()
    }

    fun setInactivated() {
        floatAnimator?.cancel()
        previousValue = 0F
        invalidate()
    }

    private fun animateWidth() {
        // Starting from previousValue means a reset after partial progress continues from that
        // point instead of from 0.
        floatAnimator = ValueAnimator.ofFloat(previousValue, 100F)
        floatAnimator?.let { it.duration = 5000L }
        floatAnimator?.addUpdateListener { animator ->
            previousValue = animator.animatedValue as Float
            Timber.i("Previous value reset: $previousValue")
            invalidate()
        }
        floatAnimator?.start()
    }
}
