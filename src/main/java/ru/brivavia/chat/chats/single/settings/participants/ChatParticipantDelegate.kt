/*
 * Draws one participant row per UserViewModel and forwards taps and long presses as adapter
 * positions. The admin label and online dot are decided at bind time from the callback's admin
 * list and OnlineUsersHolder, so they change only when the row is bound again.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.team.R

/**
 * A participant of a chat: avatar, name, online mark and whether the participant is an admin.
 */
class ChatParticipantDelegate(
    context: Context,
    private val callback: Callback,
    private val colorGenerator: ColorGenerator
) : AbstractAdapterDelegate<UserViewModel, Any, ChatParticipantDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Pixel size used for both sides of the initials drawable.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)

    interface Callback {
        fun onUserClick(position: Int)
        fun proceedLongClick(position: Int)
        fun getAdminsList(): List<Long>
    }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is UserViewModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_chat_participant, parent, false)).apply {
            // The position is read at click time and can be RecyclerView.NO_POSITION after the row
            // is removed.
            itemView.setOnClickListener { callback.onUserClick(adapterPosition) }
            itemView.setOnLongClickListener {
                callback.proceedLongClick(adapterPosition)
                true
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, item: UserViewModel, payloads: MutableList<Any>) {
        holder.tvName.text = item.name
        // The admin list is fetched from the callback on every bind and searched for the user's
        // id.
        holder.tvAdmin.visibility = if (callback.getAdminsList().contains(item.id)) View.VISIBLE else View.GONE
        holder.onlineStatus.visibility = if (OnlineUsersHolder.isOnline(item.id)) View.VISIBLE else View.GONE
        // Initials on a colour that colorGenerator picks for this user, handed to the loader with
        // the avatar URL.
        val initials = TextDrawable(photoSize, photoSize, colorGenerator.from(item), UserNameHelper.getInitials(item.name), true)
        ImageLoader.loadAsCircular(holder.ivAvatar, item.avatarUrl, null, initials)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar = itemView.findViewById(R.id.ivAvatar) as ImageView
        val tvName = itemView.findViewById(R.id.tvName) as TextView
        val tvAdmin = itemView.findViewById(R.id.tvAdmin) as TextView
        val onlineStatus = itemView.findViewById(R.id.onlineStatus) as View
    }
}
