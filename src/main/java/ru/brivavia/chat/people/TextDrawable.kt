/*
 * Paints a filled oval or rectangle over the current bounds and centres the text on it, scaling
 * the text to those bounds at each draw.
 */
package ru.brivavia.chat.people

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable

/**
 * Initials avatar: [text] in white, centred on a [color] circle (a rectangle when [isRound] is
 * false) of [width]×[height] pixels.
 */
class TextDrawable(
    private val width: Int,
    private val height: Int,
    color: Int,
    private val text: String,
    private val isRound: Boolean
) : Drawable() {

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }

    override fun draw(canvas: Canvas) {
        val rect = RectF(bounds)
        if (isRound) canvas.drawOval(rect, backgroundPaint) else canvas.drawRect(rect, backgroundPaint)
        // Text size is 40% of the shorter side, e.g. 96×80 bounds give 32 px.
        textPaint.textSize = minOf(rect.width(), rect.height()) * 0.4f
        // The baseline is moved so the letters' middle sits on the centre line.
        val baseline = rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2
        canvas.drawText(text, rect.centerX(), baseline, textPaint)
    }

    /**
     * The constructor sizes are only the intrinsic ones; drawing follows the bounds.
     */
    override fun getIntrinsicWidth() = width

    override fun getIntrinsicHeight() = height

    /**
     * Alpha and colour filter go to both paints, so the background and the text change together.
     */
    override fun setAlpha(alpha: Int) {
        backgroundPaint.alpha = alpha
        textPaint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        backgroundPaint.colorFilter = colorFilter
        textPaint.colorFilter = colorFilter
    }

    /**
     * Always reported as translucent, whatever the shape or colour.
     */
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
