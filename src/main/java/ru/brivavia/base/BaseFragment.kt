package ru.brivavia.base

import android.os.Bundle

import androidx.fragment.app.Fragment

open class BaseFragment : Fragment() {

    private var isCommitsAllowed = false
    private val actions = ArrayList<Runnable>()

    /**
     * Fails when the fragment is detached or hosted by an activity that is not a BaseActivity.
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

    /**
     * Same queuing as BaseActivity, but flushed in onResume.
     */
    fun runAction(action: Runnable) {
        if (isCommitsAllowed)
            action.run()
        else
            actions.add(action)
    }
}
