/*
 * Anko text watcher setup that refreshes the activity's post button state after every text change.
 */
package ru.brivavia.main.post

import org.jetbrains.anko.__TextWatcher

internal class PostButtonTextWatcher(val activity :EditPostActivity) : (__TextWatcher) -> Unit {
    override fun invoke(textWatcher: __TextWatcher) {
        textWatcher.afterTextChanged { activity.updatePostButtonState() }
    }

}
