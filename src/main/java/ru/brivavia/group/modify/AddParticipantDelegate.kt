/*
 * Renders one fixed "add participant" row in an AdapterDelegates list of mixed items, claiming
 * every AddParticipantItem. The row carries no data, so binding does nothing. Its only behavior is
 * a click listener, attached once when the holder is created, that forwards to the owner's
 * callback.
 */
package ru.brivavia.group.modify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.team.R

class AddParticipantDelegate(
        context: Context,
        val callback: Callback) : AbsListItemAdapterDelegate<AddParticipantDelegate.AddParticipantItem, Any, AddParticipantDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int):
            Boolean = item is AddParticipantDelegate.AddParticipantItem

    override fun onCreateViewHolder(parent: ViewGroup): AddParticipantDelegate.Holder =
            Holder(inflater.inflate(R.layout.item_add_participant, parent, false)).apply {
                itemView.onClick { callback.onAddParticipantClick() }
            }

    override fun onBindViewHolder(item: AddParticipantItem, viewHolder: Holder, payloads: MutableList<Any>) = Unit

    /**
     * Marker item with no fields; where it sits in the item list decides where the row appears.
     */
    class AddParticipantItem

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    interface Callback {

        fun onAddParticipantClick()
    }
}
