/*
 * Keeps a content view's bottom padding equal to the screen area below the window's visible frame,
 * so the content sits above the keyboard. One listener instance is added in init and by enable,
 * and disable removes that same instance. On API levels below 21, nothing is registered.
 */
package ru.brivavia.base.keyboard

import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver

class KeyboardPaddingListener(act: Activity, private val contentView: View) {
    private var decorView: View = act.window.decorView

    // Pads the content bottom by the part of the screen hidden below the visible frame
    private val onGlobalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {

        val r = Rect()
        decorView.getWindowVisibleDisplayFrame(r)

        val context = decorView.context
        val screenHeight = context.resources.run { this.displayMetrics.heightPixels }

        // Example: a screen height of 2000 and a visible bottom of 1200 gives 800 pixels of
        // padding.
        val dHeight = screenHeight - r.bottom

        if (dHeight != 0) {
            // Padding is reset only when it differs, which avoids a relayout on every layout pass.
            if (contentView.paddingBottom != dHeight) {
                // This also sets the left, top and right padding to zero.
                contentView.setPadding(0, 0, 0, dHeight)
            }
        } else {
            if (contentView.paddingBottom != 0) {
                contentView.setPadding(0, 0, 0, 0)
            }
        }
    }

    init {
        if (Build.VERSION.SDK_INT >= MIN_VERSION) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    fun enable() {
        if (Build.VERSION.SDK_INT >= MIN_VERSION) {
            decorView.viewTreeObserver.addOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    fun disable() {
        if (Build.VERSION.SDK_INT >= MIN_VERSION) {
            decorView.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
        }
    }

    companion object {
        private const val MIN_VERSION = 21
    }
}
