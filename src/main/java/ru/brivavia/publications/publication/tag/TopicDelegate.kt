/*
 * Renders each TopicViewModel as a row in a DelegationAdapter and reports row clicks to a
 * Callback. The row shows the item's title.
 */
package ru.brivavia.publications.publication.tag

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlinx.android.synthetic.main.item_topic.view.*

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.team.R

class TopicDelegate(context: Context,
                    val adapter: DelegationAdapter,
                    val callback: Callback) : AbsListItemAdapterDelegate<TopicViewModel, Any, TopicDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Accepts every TopicViewModel item, so this delegate handles all topic rows in the adapter.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is TopicViewModel
    }

    /**
     * The click listener is attached once per holder. At click time it looks up the item through
     * adapterPosition in the shared adapter, so a recycled holder reports the item it currently
     * shows rather than the one it was first bound to.
     */
    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_topic, parent, false)).also { holder ->
        holder.itemView.onClick {
            val item = adapter.getItem(holder.adapterPosition) as TopicViewModel
            callback.onItemClick(item)
        }
    }

    /**
     * Only the title is bound; the label is never shown in the row.
     */
    override fun onBindViewHolder(item: TopicViewModel, viewHolder: Holder, payloads: MutableList<Any>) {
        viewHolder.apply {
            tvName.text = item.title
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.tvName
    }

    interface Callback {
        fun onItemClick(item: TopicViewModel)
    }
}
