/*
 * Adds an error message field and a reload hook to a state view, and sends load, empty and error
 * switches to viewCrossFadeAnimator by state key.
 */
package ru.brivavia.base.states

import android.widget.TextView

/**
 * Описывает состояние, при котором страница находится в состоянии начальной загрузки
 */
interface LoadState : StateView {
    var tvErrorMessage: TextView

    fun reloadAction()

    /**
     * The switch is animated by default; pass false to swap the views at once.
     */
    fun switchToLoad(animate: Boolean = true) = viewCrossFadeAnimator.switchTo(ViewCrossFadeAnimator.LOAD, animate)
    fun switchToEmpty(animate: Boolean = true) = viewCrossFadeAnimator.switchTo(ViewCrossFadeAnimator.EMPTY, animate)
    fun switchToError(animate: Boolean = true) = viewCrossFadeAnimator.switchTo(ViewCrossFadeAnimator.ERROR, animate)
}
