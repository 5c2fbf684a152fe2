/*
 * Renders a clickable trailing row in a mixed-item RecyclerView list through the AdapterDelegates
 * library: the delegate claims only LastGroupItem instances, inflates a fixed layout and reports
 * clicks to the callback with the row's adapter position. The row shows no item data, so binding
 * does nothing.
 */
package ru.brivavia.publications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.team.R

class LastGroupItemDelegate(
        val context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<LastGroupItemDelegate.LastGroupItem, Any, LastGroupItemDelegate.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
    class LastGroupItem

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is LastGroupItem
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_publication_group_last_item, parent, false))
        // The listener is set once per holder, so the position is read at click time; it can be
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.onClick { callback.invoke(holder.adapterPosition) }

        return holder
    }

    override fun onBindViewHolder(item: LastGroupItemDelegate.LastGroupItem, holder: LastGroupItemDelegate.Holder, payloads: MutableList<Any>) {
        //empty
    }
}
