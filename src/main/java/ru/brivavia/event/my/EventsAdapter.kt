/*
 * Builds a two-page pager adapter with one EventsMyFragment for future events and one for past
 * events. The fragments and their tab titles are kept in two parallel lists, and getItem and
 * getPageTitle read them at the same index.
 */
package ru.brivavia.event.my

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.event.my.fragment.EventsMyFragment
import ru.brivavia.events.Event
import ru.team.R

class EventsAdapter(
	context: Context,
	fragmentManager: FragmentManager,
	futureArray: List<Event>,
	pastArray: List<Event>
) : SmartFragmentPagerAdapter(fragmentManager) {
	private val fragments = ArrayList<Fragment>()
	private val pages = ArrayList<String>()

	override fun getItem(position: Int): Fragment {
		return fragments[position]
	}

	override fun getCount(): Int {
		return fragments.size
	}

	override fun getPageTitle(position: Int): CharSequence? {
		return pages[position]
	}

	init {
		// The range 0..1 covers exactly the FUTURE and PAST constants. Adding a page needs both a
		// wider range and a new branch, or the page is skipped.
		for (i in 0..1) {
			when (i) {
				EventsAdapter.FUTURE -> {
					fragments.add(EventsMyFragment.createFragment(EventPastFutureType.FUTURE, futureArray))
					pages.add(context.getString(R.string.events_tab_future))
				}
				EventsAdapter.PAST -> {
					fragments.add(EventsMyFragment.createFragment(EventPastFutureType.PAST, pastArray))
					pages.add(context.getString(R.string.events_tab_past))
				}
			}
		}
	}

	companion object {
		const val FUTURE = 0
		const val PAST = 1
	}
}
