/*
 * Renders GroupViewModel entries inside a RecyclerView list that holds mixed item types, leaving
 * items of other types to other delegates. Each row is inflated from item_group, and taps on the
 * row or on its menu icon are reported to Callback as adapter positions rather than items, so the
 * caller maps each position back to its own list.
 */
package ru.brivavia.group.list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import kotlinx.android.synthetic.main.item_group.view.*

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.team.R

class GroupDelegate(context: Context, private val callback: Callback) : AbsListItemAdapterDelegate<GroupViewModel, Any, GroupDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is GroupViewModel

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_group, parent, false)).apply {
        // Listeners are attached once per holder, and adapterPosition is read at click time, so a
        // recycled or moved row reports its current position.
        itemView.onClick { callback.onItemClick(adapterPosition) }
        ivMenu.onClick { callback.onMenuClick(adapterPosition) }
    }

    override fun onBindViewHolder(
        item: GroupViewModel,
        viewHolder: Holder,
        payloads: MutableList<Any>,
    ) {
        ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.imageUrl, R.drawable.ic_placeholder_group)
        viewHolder.tvTitle.text = item.title
    }

    interface Callback {

        fun onItemClick(adapterPosition: Int)

        fun onMenuClick(adapterPosition: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.ivAvatar
        val tvTitle: TextView = view.tvTitle
        val ivMenu: ImageView = view.ivMenu
    }


}
