/*
 * Adapter delegate that claims UserViewModel items in a mixed list and renders them as participant
 * rows. onCreateViewHolder inflates a row and wires its click to report the holder's adapter
 * position to callback. onBindViewHolder then sets the styled name and the online dot, and hands
 * ImageLoader the avatar URL with a placeholder and an initials drawable coloured per user. Online
 * state is read from the shared OnlineUsersHolder only at bind time, so the dot changes only when
 * the row is rebound.
 */
package ru.brivavia.group.participants

import android.content.Context
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.TypefaceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.group.modify.addparticipant.UserViewModel
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.team.R

class GroupParticipantDelegate(
        context: Context,
        private val colorGenerator: ColorGenerator,
        internal val callback: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<UserViewModel, Any, GroupParticipantDelegate.Holder>() {

        /**
         * Pixel size for the initials drawable, resolved once from dimens and reused on every
         * bind.
         */
        private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)

        private var inflater: LayoutInflater = LayoutInflater.from(context)

        override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
            return item is UserViewModel
        }

        override fun onCreateViewHolder(parent: ViewGroup): Holder {
            val view = inflater.inflate(R.layout.item_group_participant, parent, false)
            return Holder(view).apply {
                // adapterPosition is read when the click happens, not when the holder is created,
                // so it follows the row's current position; it may be RecyclerView.NO_POSITION
                // (-1) while the row is being removed.
                itemView.onClick { callback(adapterPosition) }
            }
        }

        override fun onBindViewHolder(user: UserViewModel, holder: Holder, payloads: MutableList<Any>) {
            val avatar = TextDrawable(photoSize, photoSize, colorGenerator.from(user), UserNameHelper.getInitials(user.name), true)

            bindName(holder.tvName, user)

            val isOnline = OnlineUsersHolder.isOnline(user.id)

            when {
                isOnline -> {
                    holder.onlineStatus.visibility = View.VISIBLE
                }
                !isOnline -> {
                    holder.onlineStatus.visibility = View.GONE
                }
            }

            ImageLoader.loadAsCircular(holder.ivAvatar, user.avatarUrl, R.drawable.bg_members_placeholder, avatar)
        }

        /**
         * The surname gets a medium sans-serif span only when the name splits into exactly two
         * space-separated parts. For example, "Anna Ivanova" styles indices 5 to 12, while "Anna"
         * or "Anna Maria Ivanova" is shown plain.
         */
        private fun bindName(tvName: TextView, user: UserViewModel) {
            val splitName = user.name.split(" ")
            if (splitName.size == 2) {
                val lastName = splitName[1]
                val ssBuilder = SpannableStringBuilder(user.name)
                // lastIndexOf makes a surname that repeats the first name, such as "Ann Ann",
                // match the second word at index 4.
                val startChunk = user.name.lastIndexOf(lastName)
                val lastNameEnd = startChunk + lastName.length
                ssBuilder.setSpan(
                        TypefaceSpan("sans-serif-medium"),
                        startChunk,
                        lastNameEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                tvName.text = ssBuilder
            } else {
                tvName.text = user.name
            }
        }

        class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val tvName: TextView = itemView.findViewById(R.id.tvName) as TextView
            val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar) as ImageView
            val onlineStatus: ImageView = itemView.findViewById(R.id.onlineStatus) as ImageView
        }
    }
