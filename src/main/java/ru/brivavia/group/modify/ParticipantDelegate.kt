/*
 * Renders each UserViewModel in the participant list as a row with a circular avatar and a first
 * name, and reports row clicks to the owner by adapter position. The click listener is attached
 * once per holder at creation, while onBindViewHolder only refreshes the image and text, so a
 * recycled holder never gains extra listeners.
 */
package ru.brivavia.group.modify

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.FullNameParser
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.team.R

class ParticipantDelegate(
        context: Context,
        private val callback: Callback) : AbsListItemAdapterDelegate<UserViewModel, Any, ParticipantDelegate.Holder>() {

    interface Callback {

        fun onItemClick(adapterPosition: Int)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivAvatar: ImageView = itemView.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = itemView.findViewById(ru.brivavia.app.R.id.tvName)
    }

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int):
            Boolean = item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_create_group_participant, parent, false))
        // adapterPosition is read at click time rather than captured at creation, so it stays
        // correct after items move; it is RecyclerView.NO_POSITION (-1) when the holder is not
        // bound to a position.
        holder.itemView.onClick { callback.onItemClick(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(item: UserViewModel, viewHolder: Holder, payloads: MutableList<Any>) {
        // The placeholder drawable is handed to ImageLoader along with the URL and target view.
        ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)
        // Only the first name is shown, as extracted from the full name by FullNameParser.
        viewHolder.tvName.text = FullNameParser.parseFirstName(item.name)
    }
}
