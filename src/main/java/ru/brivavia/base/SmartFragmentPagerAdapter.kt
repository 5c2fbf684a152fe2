package ru.brivavia.base

import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Remembers the fragment shown at each position while the pager keeps it.
 */
abstract class SmartFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    private val registeredFragments = SparseArray<Fragment>()

    override fun instantiateItem(container: ViewGroup, position: Int): Any =
        super.instantiateItem(container, position).also { registeredFragments.put(position, it as Fragment) }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        registeredFragments.remove(position)
        super.destroyItem(container, position, `object`)
    }

    /** Null when the pager holds no fragment at [position]. */
    fun getRegisteredFragment(position: Int): Fragment? = registeredFragments.get(position)
}
