/*
 * Renders one fixed row that reports taps through its callback. The row carries no data, so any
 * Item instance matches and binding has nothing to do.
 */
package ru.brivavia.chat.chats.single.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.team.R

/**
 * The "leave the chat" row that ends the participants list while the user is in the chat.
 */
class LeaveGroupDelegate(context: Context, private val callback: Callback) :
    AbstractAdapterDelegate<LeaveGroupDelegate.Item, Any, LeaveGroupDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_leave_group, parent, false)
        return Holder(view).apply {
            // No position is passed: the callback only needs to know that the row was tapped.
            itemView.setOnClickListener { callback.onLeaveGroupClick() }
        }
    }

    override fun onBindViewHolder(holder: Holder, item: Item, payloads: MutableList<Any>) {
        // Static row: nothing to bind.
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Carries no fields; it only marks where the row goes in the list.
     */
    class Item

    interface Callback {
        fun onLeaveGroupClick()
    }
}
