package ru.brivavia.base.states

import android.view.View

/**
 * Экран, у которого [mainView] переключается с другими состояниями через [viewCrossFadeAnimator].
 */
interface StateView {
    val mainView: View
    var viewCrossFadeAnimator: ViewCrossFadeAnimator

    /**
     * Call once mainView is inside its parent, before any state is added or switched to.
     */
    fun initCrossFadeAnimator() {
        viewCrossFadeAnimator = ViewCrossFadeAnimator(mainView)
    }

    fun switchTo(state: String, animate: Boolean = true) = viewCrossFadeAnimator.switchTo(state, animate)
    fun switchToMain(animate: Boolean = true) = viewCrossFadeAnimator.switchTo(ViewCrossFadeAnimator.MAIN, animate)
}
