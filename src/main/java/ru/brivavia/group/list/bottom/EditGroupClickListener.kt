package ru.brivavia.group.list.bottom

import android.view.View

// Ignores repeated clicks until delayMs has passed since the last handled one.
internal class EditGroupClickListener(private val delayMs: Long,
                                      private val sheet: GroupBottomSheet,
                                      private val groupId: Long) : View.OnClickListener {
    private var notClicked = true

    override fun onClick(v: View) {
        if(notClicked) {
            notClicked = false
            sheet.dismiss()
            sheet.callback?.editGroup(groupId)
            // Posted to the view's main-thread handler, so the flag is only touched on the UI
            // thread, like onClick.
            v.postDelayed({ notClicked = true }, delayMs)
        }
    }
}
