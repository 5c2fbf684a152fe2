package ru.brivavia.base.decorator

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.ceil

/**
 * Draws a [height] px line of [color] below every item. [padding] left/right inset the line from
 * the list's edges; top/bottom add space above each item and between the item and its line. A
 * zero color leaves only the space.
 */
open class LineDividerDecorator(color: Int, private val height: Float, private val padding: Rect) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.set(0, padding.top, 0, padding.bottom + ceil(height).toInt())
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        if (paint.color == 0) return
        val left = (parent.paddingLeft + padding.left).toFloat()
        val right = (parent.width - parent.paddingRight - padding.right).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin + padding.bottom + child.translationY
            c.drawRect(left, top, right, top + height, paint)
        }
    }
}
