package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.group.GroupActivity

class GroupMessagePushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        // Throws if group_id is missing or not a whole number; otherwise opens that group.
        notificationData[ARG_GROUP_ID]!!
                .toLong()
                .let {
                    context.startActivity(GroupActivity.createIntent(context, it))
                }
    }

    companion object {
        private const val ARG_GROUP_ID = "group_id"
    }
}
