/*
 * Draws the divider bar that marks where new messages start in a chat list, as one delegate of a
 * RecyclerView adapter. The NEW_MESSAGES string sits in the list as a marker item, this delegate
 * claims only that item, and binding shows the marker's own text.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.team.R

class NewMessagesBarDelegate(
    context: Context
) : AbstractAdapterDelegate<String, String, NewMessagesBarDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Equality with the marker is required, so other strings in the list go to other delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is String && item == NEW_MESSAGES
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // Passing false leaves attaching the view to RecyclerView, while parent still supplies
        // layout params.
        return Holder(inflater.inflate(R.layout.item_new_messages_bar, parent, false))
    }

    override fun onBindViewHolder(holder: Holder, item: String, payloads: MutableList<Any>) {
        holder.text.text = item
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val text: TextView = itemView.findViewById(ru.brivavia.app.R.id.textView)
    }

    companion object {
        // Marker item that places the "new messages" bar in the list; it is also the text the bar shows
        const val NEW_MESSAGES = "Новые сообщения"
    }
}
