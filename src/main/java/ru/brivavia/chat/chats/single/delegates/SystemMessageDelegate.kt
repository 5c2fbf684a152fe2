/*
 * Shows each chat message that is neither a bubble nor a sticker as one inflated header TextView
 * holding the message text.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.messenger.message.MessageModel
import ru.team.R

class SystemMessageDelegate(context: Context) :
    AbstractAdapterDelegate<MessageModel, Any, SystemMessageDelegate.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Only MessageModel items that are neither bubble nor sticker messages match here, so
        // every other item is left to other delegates.
        return item is MessageModel && !item.isBubbleMessage() && !item.isStickerMessage()
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_message_header, parent, false))
    }

    override fun onBindViewHolder(holder: Holder,
                                  item: MessageModel,
                                  payloads: MutableList<Any>) {
        holder.text.text = item.text
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The root view of item_message_header must itself be a TextView, or this cast throws
         * ClassCastException when the holder is created.
         */
        var text: TextView = itemView as TextView
    }
}
