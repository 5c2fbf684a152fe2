/*
 * Callbacks a screen implements to show loading and error states.
 */
package ru.brivavia.base

interface BaseView {
    fun showLoadingDialog(message: String? = null)
    fun showError(message: String)
    fun dismissLoadingDialog()
}
