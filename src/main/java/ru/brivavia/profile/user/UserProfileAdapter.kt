/*
 * Supplies a view pager with a user's profile pages: an information page and that user's
 * publications list, both built from one user id. The resource titles set both the tab labels and
 * the page count.
 */
package ru.brivavia.profile.user

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.brivavia.base.SmartFragmentStatePagerAdapter
import ru.brivavia.profile.user.information.UserInformationFragment
import ru.brivavia.publications.group_and_user.PublicationsListFragment
import ru.team.R

class UserProfileAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    val userId: Long
)
    : SmartFragmentStatePagerAdapter(fragmentManager) {

    /**
     * The order must match the INFORMATION and PUBLICATIONS indices used by getItem.
     */
    val pages = arrayOf(
        context.getString(R.string.user_profile_information_tab),
        context.getString(R.string.user_profile_publications_tab)
    )

    /**
     * Positions other than INFORMATION fall back to the publications list.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        INFORMATION -> UserInformationFragment.newInstance(userId)
        PUBLICATIONS -> PublicationsListFragment.ofUser(userId)
        else -> PublicationsListFragment.ofUser(userId)
    }

    override fun getCount(): Int = pages.size

    override fun getPageTitle(position: Int): CharSequence = pages[position]

    companion object {
        const val INFORMATION = 0
        const val PUBLICATIONS = 1
    }
}
