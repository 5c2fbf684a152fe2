/*
 * Shows each Resource as a row with a title and a type label, and reports row clicks to its owner
 * as adapter positions. The click listener is attached once, when the holder is created.
 */
package ru.brivavia.references.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.files.Resource
import ru.team.R

class ResourceDelegate(
    context: Context,
    private val onItemClickListener: (Int) -> Unit
) : AbsListItemAdapterDelegate<Resource, Any, ResourceDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Resource
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_resources, parent, false))

        holder.itemView.onClick {
            // The position is read when the click happens, not when the row is bound, so it
            // follows the row if items shift.
            onItemClickListener(holder.adapterPosition)
        }

        return holder
    }

    /**
     * Only the title comes from the resource. The type label is overwritten on every bind, so a
     * recycled row never keeps another item's text.
     */
    override fun onBindViewHolder(item: Resource, viewHolder: Holder, payloads: MutableList<Any>) {
        with(viewHolder) {
            tvTitle.text = item.title
            tvType.text = ""
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val tvType: TextView = view.findViewById(R.id.tvType)
    }
}
