@file:JvmName("EditViewUtils")

package ru.brivavia.base.extensions

import android.widget.EditText

/** Setting the text also moves the cursor to its end. */
var EditText.textWithSelection: CharSequence?
    get() = text
    set(value) {
        setText(value)
        // A null value clears the text and does not move the cursor.
        value?.let { setSelection(it.length) }
    }
