/*
 * Shows User items in a RecyclerView list of mixed item types. Each created row forwards clicks to
 * the callback as an adapter position and starts with its message-count badge hidden. Binding
 * loads only the avatar, as a circle.
 */
package ru.brivavia.main.messenger

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.users.User
import ru.team.R

class MessengerUserDelegate(context: Context,
                            private val callback: (position: Int) -> Unit) :
        AbsListItemAdapterDelegate<User, Any, MessengerUserDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is User

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(
            inflater.inflate(R.layout.item_messenger_user, parent, false)).apply {
        // adapterPosition is read when the click happens, not when the holder is created, so
        // recycled or shifted rows report their current position; it can be -1 (NO_POSITION) while
        // the row is being removed.
        itemView.onClick {
            callback(adapterPosition)
        }
        // Binding never shows the badge, so every row keeps it hidden.
        vgMessagesCount.visibility = View.GONE
    }


    override fun onBindViewHolder(item: User, viewHolder: Holder, payloads: MutableList<Any>) {
        // A missing avatar passes null here through the safe call.
        ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.avatar?.maxAvailable,
                R.drawable.bg_members_placeholder)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val vgMessagesCount: ViewGroup = itemView.findViewById(R.id.vgMessagesCount)
        val tvNewMessagesAmount: TextView = itemView.findViewById(R.id.tvNewMessagesAmount)
    }
}
