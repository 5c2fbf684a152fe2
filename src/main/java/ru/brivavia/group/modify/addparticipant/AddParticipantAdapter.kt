/*
 * A delegating adapter that also indexes sections, with each item serving as its own section.
 */
package ru.brivavia.group.modify.addparticipant

import android.widget.SectionIndexer

import ru.brivavia.base.DelegationAdapter

class AddParticipantAdapter() : DelegationAdapter(), SectionIndexer {
    override fun getSections(): Array<Any> {
        return items.toTypedArray()
    }

    /**
     * Positions past the end map to the last item, and an empty list gives -1.
     */
    override fun getSectionForPosition(position: Int) =
        if (position >= items.size) items.size - 1 else position

    override fun getPositionForSection(sectionIndex: Int) = 0
}
