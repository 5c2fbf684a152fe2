/*
 * Builds the three tabs of a group screen (publications, participants and docs) as fragments with
 * matching titles and serves them to a pager by position. The init block fills two parallel lists
 * in tab order, so getItem and getPageTitle share indices.
 */
package ru.brivavia.group

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.group.docs.GroupDocsFragment
import ru.brivavia.group.participants.GroupParticipantsFragment
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.team.R

class GroupAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    groupId: Long,
    hideFragment: Boolean
) : SmartFragmentPagerAdapter(fragmentManager) {
    private val fragments: ArrayList<Fragment>
    private val pages: ArrayList<String>

    init {
        fragments = ArrayList()
        pages = ArrayList()
        // Runs from 0 to 2, and each value hits one branch, so both lists end with three entries
        // in the order the constants define.
        for (i in PUBLICATIONS until PUBLICATIONS + 3)
            when (i) {
                PUBLICATIONS -> {
                    // Only the publications and docs fragments receive hideFragment; the
                    // participants fragment gets just the group id.
                    fragments.add(PublicationsListFragment.ofGroup(groupId, hideFragment))
                    pages.add(context.getString(R.string.group_tab_publications))
                }
                PARTICIPANTS -> {
                    fragments.add(GroupParticipantsFragment.newInstance(groupId))
                    pages.add(context.getString(R.string.group_tab_participants))
                }
                DOCS -> {
                    fragments.add(GroupDocsFragment.ofGroup(groupId, hideFragment))
                    pages.add(context.getString(R.string.group_tab_docs))
                }
            }
    }

    /**
     * A position outside 0..2 throws from the list lookup, since no bounds check is made.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return pages[position]
    }

    companion object {
        const val PUBLICATIONS = 0
        const val PARTICIPANTS = 1
        const val DOCS = 2
    }
}
