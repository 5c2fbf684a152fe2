/*
 * Handles the leave-or-join entry of GroupBottomSheet by dismissing it and then calling leaveGroup
 * if isMyGroup is true, or joinGroup otherwise, with the group id.
 */
package ru.brivavia.group.list.bottom

import android.view.View

// Ignores repeated clicks until delayMs has passed since the last handled one.
internal class LeaveOrJoinClickListener(private val delayMs: Long,
                                        private val sheet: GroupBottomSheet,
                                        private val groupId: Long) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(v: View) {
        if(notClicked) {
            notClicked = false
            sheet.dismiss()
            if (sheet.isMyGroup) {
                sheet.callback?.leaveGroup(groupId)
            } else {
                sheet.callback?.joinGroup(groupId)
            }
            // The flag is cleared through the clicked view's message queue.
            v.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
