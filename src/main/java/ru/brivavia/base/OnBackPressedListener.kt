package ru.brivavia.base

/**
 * Set on [BaseActivity.onBackPressedListener] to take over the back button.
 */
interface OnBackPressedListener {
    fun onBackPressed()
}
