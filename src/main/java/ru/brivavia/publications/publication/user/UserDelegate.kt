/*
 * Renders UserViewModel rows inside a DelegationAdapter and forwards taps to a Callback. Each
 * holder gets one click listener. That listener looks up the item by the holder's position at
 * click time, so it stays correct after the list is cleared or appended.
 */
package ru.brivavia.publications.publication.user

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.data.network.ImageLoader
import ru.team.R

class UserDelegate (
    context: Context,
    private val adapter: DelegationAdapter,
    private val callback: Callback
) : AbsListItemAdapterDelegate<UserViewModel, Any, UserDelegate.Holder>() {

    interface Callback {
        fun onItemClick(userViewModel: UserViewModel)
    }

    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is UserViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_pick_user, parent, false)
        val holder = Holder(view)

        holder.itemView.onClick {
            ((adapter.getItem(holder.adapterPosition)) as UserViewModel).let {
                // The row is notified as changed, with the item as payload, before the callback
                // runs. onBindViewHolder ignores payloads and rebinds the avatar and name in full.
                adapter.notifyItemChanged(holder.adapterPosition, it)
                callback.onItemClick(it)
            }
        }

        return holder
    }

    override fun onBindViewHolder(
        item: UserViewModel,
        viewHolder: Holder,
        payloads: MutableList<Any>
    ) {
        // avatarUrl is null when the user has no avatar. The placeholder resource is passed with
        // it.
        ImageLoader.loadAsCircular(
            viewHolder.ivAvatar,
            item.avatarUrl,
            R.drawable.bg_members_placeholder
        )
        viewHolder.tvName.text = item.name
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
    }
}
