package ru.brivavia.firebase.helper

import android.content.Context

import ru.brivavia.publications.publication.PublicationActivity

class PublicationPushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        // Throws if message_id is missing or not a whole number; otherwise opens that post.
        notificationData[ARG_MESSAGE_ID]!!
                .toLong()
                .let {
                    context.startActivity(PublicationActivity.createIntent(context, it))
                }
    }

    companion object {
        private const val ARG_MESSAGE_ID = "message_id"
    }
}
