/*
 * Hides or shows the soft keyboard and reads the screen size in pixels from display metrics;
 * DisplayUtils forwards to the extensions for Java-style callers.
 */
@file:JvmName("DisplayUtilsKt")

package ru.brivavia.base.extensions

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun Activity.hideSoftKeyboard() {
    // Does nothing when no view has focus; the window token comes from the focused view, so it is
    // that window's keyboard which is hidden.
    currentFocus?.let {
        it.clearFocus()

        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow(it.windowToken, 0)
    }
}

fun requestKeyboardFocus(activity: Activity, editText: EditText) {
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.toggleSoftInputFromWindow(editText.applicationWindowToken, InputMethodManager.SHOW_IMPLICIT, 0)

    editText.requestFocus()
}

/**
 * These are the current display metrics, so width and height swap when the orientation changes.
 */
val Context.screenWidth get() = resources.displayMetrics.widthPixels
val Context.screenHeight get() = resources.displayMetrics.heightPixels

object DisplayUtils {
    fun hideSoftKeyboard(activity: Activity) = activity.hideSoftKeyboard()
    fun getScreenWidth(context: Context) = context.screenWidth
}
