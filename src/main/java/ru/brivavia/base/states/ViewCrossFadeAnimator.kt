/*
 * Keeps a map from state keys to views that share the main view's parent and shows one of them at
 * a time, fading between them on request. The constructor registers mainView under MAIN and
 * captures its parent. addState hides each new view, and switchTo attaches it to that parent on
 * first use. An animated switch fades the old view out and the new one in; clearAnimations makes
 * the new view current when the fade-in ends or when another switch interrupts it.
 */
package ru.brivavia.base.states

import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Класс-обертка для вьюшки,
 * позволяющий управлять несколькими состояниями
 * Остальные состояния создаются вручную и добавляются через [ViewCrossFadeAnimator.addState]
 */
class ViewCrossFadeAnimator(mainView: View) {
    companion object State {
        const val MAIN = "main"
        const val NOT_FOUND = "not_found"
        const val LOAD = "load"
        const val EMPTY = "empty"
        const val ERROR = "error"
    }

    private var isAnimating: Boolean = false
    private lateinit var animatingView: View

    private val states = HashMap<String, View>()
    /**
     * The duration is the system short animation time, read through Resources.getSystem().
     */
    internal val animationDurationMs = Resources.getSystem().getInteger(android.R.integer.config_shortAnimTime).toLong()

    private val fadeOut by lazy {
        AlphaAnimation(1f, 0f).apply {
            // fillAfter keeps the end alpha after the fade, so the old view stays transparent
            // until clearAnimations hides it.
            fillAfter = true
            duration = animationDurationMs
        }
    }
    private val fadeIn by lazy {
        AlphaAnimation(0f, 1f).apply {
            fillAfter = true
            duration = animationDurationMs
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) = clearAnimations()
                override fun onAnimationRepeat(animation: Animation?) {
                }
            })
        }
    }

    private var currentView: View
    private val parent: ViewGroup

    init {
        states[MAIN] = mainView
        currentView = mainView
        // The cast throws if mainView has no parent when the animator is created.
        parent = mainView.parent as ViewGroup
    }

    fun addState(state: String, target: View) {
        if (states.containsKey(state)) {
            throw IllegalStateException("State $state already added")
        } else {
            target.visibility = View.GONE
            states[state] = target
        }
    }

    fun switchTo(state: String, animate: Boolean = true) {
        val view = states[state] ?: throw IllegalStateException("State $state was not added yet")

        // A running fade is finished first, so currentView is the view that was fading in before
        // it is compared with the target.
        if (isAnimating) {
            clearAnimations()
        }

        if (currentView == view) {
            return
        } else {
            if (view.parent != parent) {
                parent.addView(view)
            }
            if (animate) animate(view)
            else show(view)
        }
    }

    private fun show(nextView: View) {
        currentView.visibility = View.GONE
        nextView.visibility = View.VISIBLE
        currentView = nextView
    }

    private fun animate(nextView: View) {
        isAnimating = true
        animatingView = nextView

        currentView.visibility = View.VISIBLE
        nextView.visibility = View.VISIBLE
        currentView.startAnimation(fadeOut)
        nextView.startAnimation(fadeIn)
    }

    internal fun clearAnimations() {
        currentView.clearAnimation()
        animatingView.clearAnimation()
        currentView.visibility = View.GONE
        animatingView.visibility = View.VISIBLE
        currentView = animatingView
        isAnimating = false
    }
}
