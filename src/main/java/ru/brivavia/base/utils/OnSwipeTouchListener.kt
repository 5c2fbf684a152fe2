/*
 * Turns touch events on a view into four swipe callbacks. onTouch passes each event to a
 * GestureDetector. Its inner listener sorts each fling by the axis that moved most, then checks
 * distance and speed against two thresholds. Only then does it call onSwipeRight, onSwipeLeft,
 * onSwipeTop or onSwipeBottom. Subclasses override just the callbacks they need, and the defaults
 * do nothing.
 */
package ru.brivavia.base.utils

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

open class OnSwipeTouchListener(ctx: Context) : View.OnTouchListener {
    private val gestureDetector: GestureDetector = GestureDetector(ctx, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector's result becomes this listener's return value, so the view treats the event
        // as consumed only when the detector says so.
        return gestureDetector.onTouchEvent(event)
    }

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x

                // The axis with the larger displacement wins. On a tie, such as diffX = 30 and
                // diffY = -30, the vertical branch is taken.
                if (abs(diffX) > abs(diffY)) {
                    // Distance and velocity must both exceed 40. With diffX = 120 and velocityX =
                    // 35 the fling is rejected and false is returned.
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    } else {
                        return false
                    }
                } else {
                    if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                    } else {
                        return false
                    }
                }
                return true
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            return false
        }

        /**
         * Returning true for the down event keeps the detector receiving the rest of the gesture,
         * so onFling can fire.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

    }

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onSwipeTop() {}

    open fun onSwipeBottom() {}

    companion object {

        /**
         * Distance is measured in the event's pixel coordinates and velocity in pixels per second,
         * as GestureDetector reports them.
         */
        private const val SWIPE_THRESHOLD = 40
        private const val SWIPE_VELOCITY_THRESHOLD = 40
    }
}
