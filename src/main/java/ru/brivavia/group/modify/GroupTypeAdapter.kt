/*
 * Holds the selected group type, starting at OPENED, and converts it to and from a list position
 * so a position-based selector can drive it; each assignment, by value or by position, reports the
 * new type to the callback.
 */
package ru.brivavia.group.modify

import android.content.Context

import ru.team.R

class GroupTypeAdapter(
        private val context: Context,
        private val callback: Callback) {

    companion object {

        private val DEFAULT = GroupType.OPENED
    }

    enum class GroupType(val titleResId: Int) {
        OPENED(R.string.group_type_open),
        CLOSED(R.string.group_type_closed)
    }

    val items = GroupType.values()

    /**
     * The initializer sets the backing field directly, so the callback is not called for the
     * default.
     */
    var curSelectedGroupType: GroupType = DEFAULT
        set(value) {
            field = value
            callback.onGroupTypeSelected(value)
        }

    /**
     * Yields the index of the matching entry, e.g. CLOSED gives 1.
     */
    fun getCurSelectedGroupPosition() : Int = items.foldIndexed(0, { index: Int, acc: Int, groupType: GroupType ->
        if (curSelectedGroupType == groupType) index else acc
    })

    fun setCurSelectedGroupTypeByPosition(position: Int) = items.forEachIndexed { index, groupType ->
        if (index == position) {
            curSelectedGroupType = groupType
        }
    }

    interface Callback {

        fun onGroupTypeSelected(curSelectedGroupType: GroupType)
    }
}
