/*
 * Builds the five main-screen pages once, at construction, and hands them out by position to the
 * pager. The messenger slot gets one of two fragments, depending on whether the network settings
 * carry an apiUrl.
 */
package ru.brivavia.main

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import ru.brivavia.base.SmartFragmentPagerAdapter
import ru.brivavia.chat.chats.list.ChatsFragment
import ru.brivavia.data.network.NetworkSettings
import ru.brivavia.main.contacts.ContactsFragment
import ru.brivavia.main.messenger.MessengerFragment
import ru.brivavia.main.more.MoreFragment
import ru.brivavia.main.notifications.NotificationsFragment
import ru.brivavia.publications.MainPublicationsListFragment
import timber.log.Timber

class MainPagerAdapter(fm: FragmentManager, networkSettings: NetworkSettings)
    : SmartFragmentPagerAdapter(fm) {

    /**
     * These are page indices. The init loop puts each fragment at the index that matches its
     * constant, so they are also list positions.
     */
    companion object {
        const val PUBLICATIONS_POS = 0
        const val CONTACTS_POS = 1
        const val MESSENGER_POS = 2
        const val NOTIFICATIONS_POS = 3
        const val MENU_POS = 4
    }

    private val fragments = mutableListOf<Fragment>()

    init {
        for (i in 0 until 5) {
            when (i) {
                PUBLICATIONS_POS -> fragments.add(MainPublicationsListFragment.newInstance())
                CONTACTS_POS -> fragments.add(ContactsFragment.newInstance())
                MESSENGER_POS -> {
                    Timber.i("NetworkSettings apiUrl: ${networkSettings.apiUrl == null}")
                    // A null apiUrl gives MessengerFragment and any non-null value gives
                    // ChatsFragment. The log line above records only the result of the null check,
                    // not the URL.
                    when (networkSettings.apiUrl == null) {
                        true -> {
                            fragments.add(MessengerFragment())
                        }
                        false -> {
                            fragments.add(ChatsFragment())
                        }
                    }
                }
                NOTIFICATIONS_POS -> fragments.add(NotificationsFragment())
                MENU_POS -> fragments.add(MoreFragment())
            }
        }
    }


    /**
     * Returns the same prebuilt instance on every call rather than creating a new fragment.
     */
    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getCount(): Int {
        return fragments.size
    }

    /**
     * No page has a title.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        return null
    }
}
