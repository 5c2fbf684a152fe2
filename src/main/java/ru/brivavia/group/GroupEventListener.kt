package ru.brivavia.group

/**
 * A tab of the group screen that updates when the current user joins or leaves the group.
 */
interface GroupEventListener {

    fun onGroupSubscribeChanged()
}
