/*
 * Base fragment with the same deferred-action queue as BaseActivity, emptied in onResume.
 * runAction runs an action immediately only after resume and before the state is saved; otherwise
 * it queues the action.
 */
package ru.brivavia.base

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    private var isCommitsAllowed = false
    private val actions = ArrayList<Runnable>()

    /**
     * Casts the host activity, and throws if the fragment is detached or hosted by something other
     * than a BaseActivity.
     */
    val BaseFragment.act
        get() = activity as BaseActivity

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        isCommitsAllowed = false
    }

    override fun onResume() {
        super.onResume()
        isCommitsAllowed = true
        for (i in actions) {
            i.run()
        }
        actions.clear()
    }

    fun runAction(action: Runnable) {
        if (isCommitsAllowed)
            action.run()
        else
            actions.add(action)
    }

    /** Fragment 1.1's requireView() and requireArguments(), for the Fragment 1.0 that this build links. */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView")

    fun requireArguments(): Bundle = arguments ?: throw IllegalStateException("Fragment $this does not have any arguments")
}
