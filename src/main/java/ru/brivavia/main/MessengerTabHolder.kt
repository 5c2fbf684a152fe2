package ru.brivavia.main

/**
 * A host screen that can switch its pager to the messenger tab.
 */
interface MessengerTabHolder {
    fun gotoMessengerTab(smoothScroll: Boolean)
}
