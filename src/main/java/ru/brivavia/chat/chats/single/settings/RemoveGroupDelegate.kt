/*
 * Shows a list row in a RecyclerView for each RemoveGroupDelegate.Item, using the
 * item_remove_group layout, and a tap on the row calls the callback's onRemoveGroupClick.
 */
package ru.brivavia.chat.chats.single.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.team.R

class RemoveGroupDelegate(context: Context, private val callback: RemoveGroupDelegate.Callback) : AbstractAdapterDelegate<ru.brivavia.chat.chats.single.settings.RemoveGroupDelegate.Item, Any, ru.brivavia.chat.chats.single.settings.RemoveGroupDelegate.Holder>() {

    /**
     * Built once from the given context and reused for every holder this delegate creates.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Matching is by type alone, so position and the surrounding list play no part.
        return item is RemoveGroupDelegate.Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): RemoveGroupDelegate.Holder {
        val view = inflater.inflate(R.layout.item_remove_group, parent, false)
        return RemoveGroupDelegate.Holder(view).apply {
            // Attached at creation rather than in bind, because the row holds no per-item data,
            // and a recycled holder keeps this listener.
            itemView.setOnClickListener { callback.onRemoveGroupClick() }
        }
    }

    override fun onBindViewHolder(holder: RemoveGroupDelegate.Holder, item: RemoveGroupDelegate.Item, payloads: MutableList<Any>) {
        // Static row: nothing to bind.
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Has no fields, so every instance is shown the same way.
     */
    class Item

    interface Callback {
        fun onRemoveGroupClick()
    }

}
