/*
 * Reports when the soft keyboard appears or disappears for an activity by watching the window's
 * visible display frame on every global layout pass. The private constructor is reached only
 * through trackFor, and init registers the layout callback at once, so tracking starts when the
 * object is built. The callback sets isKeyboardOnScreenNow, and invalidate reads it to report a
 * changed keyboard height while the keyboard stays up.
 */
package ru.brivavia.base.keyboard

import android.app.Activity
import android.graphics.Rect

class KeyboardAppearListener
private constructor(activity: Activity, private val listener: KeyboardListener) {

    // The visible height must change by more than this many pixels in one layout pass to count as
    // a show or hide.
    private val MIN_KEYBOARD_HEIGHT_PX = 150

    private val decorView = activity.window.decorView
    private val windowVisibleDisplayFrame = Rect()
    private var lastVisibleDecorViewHeight: Int = 0
    // Written only in invalidate, so it holds the last height that invalidate reported.
    private var lastKeyboardHeight: Int = 0
    private var isKeyboardOnScreenNow: Boolean = false

    interface KeyboardListener {
        fun onKeyboardShown(keyboardHeight: Int)
        fun onKeyboardHidden()
    }

    companion object {

        fun trackFor(activity: Activity, listener: KeyboardListener): KeyboardAppearListener {
            return KeyboardAppearListener(activity, listener)
        }
    }

    init {
        // A drop or rise of the visible frame by more than the threshold means the keyboard appeared or went away
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)

            val visibleDecorViewHeight = windowVisibleDisplayFrame.height()

            // The first layout pass only records a baseline height and never notifies.
            if (lastVisibleDecorViewHeight != 0) {
                // Example: a previous height of 1800 and a new one of 1000 gives 1800 > 1150, so
                // the keyboard counts as shown.
                if (lastVisibleDecorViewHeight > visibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX) {
                    // Keyboard height is the part of the decor view below the visible frame's
                    // bottom edge.
                    val currentKeyboardHeight = decorView.height - windowVisibleDisplayFrame.bottom
                    isKeyboardOnScreenNow = true
                    listener.onKeyboardShown(currentKeyboardHeight)
                } else if (lastVisibleDecorViewHeight + MIN_KEYBOARD_HEIGHT_PX < visibleDecorViewHeight) {
                    isKeyboardOnScreenNow = false
                    listener.onKeyboardHidden()
                }
            }
            lastVisibleDecorViewHeight = visibleDecorViewHeight
        }
    }

    fun invalidate() {
        decorView.getWindowVisibleDisplayFrame(windowVisibleDisplayFrame)
        // Does nothing while the keyboard is hidden.
        if (isKeyboardOnScreenNow) {
            val currentKeyboardHeight = decorView.height - windowVisibleDisplayFrame.bottom
            if (lastKeyboardHeight != currentKeyboardHeight) {
                lastKeyboardHeight = currentKeyboardHeight
                listener.onKeyboardShown(currentKeyboardHeight)
            }
        }
    }

}
