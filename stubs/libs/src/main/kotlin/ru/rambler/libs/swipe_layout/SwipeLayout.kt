// Stand-in for rambler's swipe-layout (ru.rambler.libs.swipe_layout.SwipeLayout): a small replacement written from the app's calls.
// Children: the one with android:layout_gravity="right"/"end" is revealed by swiping left, one with
// "left"/"start" by swiping right; any other child is the centre view. Release past half snaps open.
package ru.rambler.libs.swipe_layout

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

class SwipeLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnSwipeListener {
        fun onBeginSwipe(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        fun onSwipeClampReached(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        fun onLeftStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean)
        fun onRightStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean)
    }

    private var listener: OnSwipeListener? = null
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var startOffset = 0
    private var dragging = false
    private var animator: ValueAnimator? = null

    /** Horizontal shift of the content: negative shows the right view, positive the left one. */
    var offset: Int = 0
        set(value) {
            field = value
            applyOffset()
        }

    private fun applyOffset() {
        for (i in 0 until childCount) getChildAt(i).translationX = offset.toFloat()
    }

    fun setOnSwipeListener(listener: OnSwipeListener?) {
        this.listener = listener
    }

    fun reset() {
        animator?.cancel()
        offset = 0
    }

    /** -1 for a left view, 1 for a right view, 0 for the centre view. */
    private fun side(child: View): Int {
        // Sides come only from the standard layout gravity here, whereas rambler's SwipeLayout
        // takes them from its own app:gravity layout attribute and also reads clamp, sticky and
        // bring_to_clamp. This stub reads none of those, so a swipe always clamps at the side
        // view's width and the sticky edge is always at half that width.
        val gravity = (child.layoutParams as LayoutParams).gravity
        if (gravity == -1) return 0
        return when (Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.LEFT -> -1
            Gravity.RIGHT -> 1
            else -> 0
        }
    }

    private fun sideWidth(s: Int) =
        (0 until childCount).map { getChildAt(it) }.filter { it.visibility != GONE && side(it) == s }.maxOfOrNull { it.measuredWidth } ?: 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            val lp = child.layoutParams as LayoutParams
            val w = child.measuredWidth
            val x = when (side(child)) {
                1 -> right - left - paddingRight
                -1 -> paddingLeft - w
                else -> paddingLeft + lp.leftMargin
            }
            val y = paddingTop + lp.topMargin
            child.layout(x, y, x + w, y + child.measuredHeight)
        }
        applyOffset()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> down(ev)
            MotionEvent.ACTION_MOVE -> checkDragStart(ev)
        }
        return dragging
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> down(ev)
            MotionEvent.ACTION_MOVE -> {
                checkDragStart(ev)
                if (dragging) moveTo(startOffset + (ev.x - downX).toInt())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragging) settle()
        }
        return true
    }

    private fun down(ev: MotionEvent) {
        animator?.cancel()
        downX = ev.x
        downY = ev.y
        startOffset = offset
        dragging = false
    }

    private fun checkDragStart(ev: MotionEvent) {
        val dx = ev.x - downX
        if (dragging || abs(dx) <= touchSlop || abs(dx) <= abs(ev.y - downY)) return
        dragging = true
        parent?.requestDisallowInterceptTouchEvent(true)
        listener?.onBeginSwipe(this, dx > 0)
    }

    private fun moveTo(target: Int) {
        val leftWidth = sideWidth(-1)
        val rightWidth = sideWidth(1)
        val old = offset
        val new = target.coerceIn(-rightWidth, leftWidth)
        if (new == old) return
        offset = new
        val toRight = new > old
        if ((new == -rightWidth && rightWidth > 0) || (new == leftWidth && leftWidth > 0)) {
            listener?.onSwipeClampReached(this, toRight)
        }
        if (crossed(old, new, -rightWidth / 2)) listener?.onRightStickyEdge(this, toRight)
        if (crossed(old, new, leftWidth / 2)) listener?.onLeftStickyEdge(this, toRight)
    }

    private fun crossed(old: Int, new: Int, edge: Int) = edge != 0 && (old - edge) * (new - edge) <= 0 && old != edge

    private fun settle() {
        dragging = false
        val leftWidth = sideWidth(-1)
        val rightWidth = sideWidth(1)
        val target = when {
            offset < 0 && offset <= -rightWidth / 2 -> -rightWidth
            offset > 0 && offset >= leftWidth / 2 -> leftWidth
            else -> 0
        }
        animator = ValueAnimator.ofInt(offset, target).apply {
            duration = 200
            addUpdateListener { moveTo(it.animatedValue as Int) }
            start()
        }
    }
}
