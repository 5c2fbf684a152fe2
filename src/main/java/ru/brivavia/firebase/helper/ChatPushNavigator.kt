package ru.brivavia.firebase.helper

import android.content.Context
import android.content.Intent

import ru.brivavia.chat.chats.SingleChatActivity

/**
 * Private messages when the chat is built into the app: opens the chat of the push.
 */
class ChatPushNavigator : AbstractPushNavigator() {

    override fun processNotification(context: Context, notificationData: Map<String, String>) {
        // Throws if chain_id is missing or not a whole number.
        notificationData[ARG_CHAIN_ID]!!
                .toLong()
                .let {
                    context.startActivity(Intent(context, SingleChatActivity::class.java)
                            .putExtra(EXTRA_CHAT_ID, it))
                }
    }

    companion object {
        private const val ARG_CHAIN_ID = "chain_id"
        private const val EXTRA_CHAT_ID = "extra.CHAT_ID"
    }
}
