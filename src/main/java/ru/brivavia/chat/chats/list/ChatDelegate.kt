/*
 * Binds one ChatModel row of the chat list inside a delegation adapter. The row holds a title, a
 * line for typing or the last message, a time, an unread badge, an optional check box and an
 * avatar. The owner supplies behaviour through Callback: taps and long presses report the holder's
 * adapter position, and isChosen decides both whether the check box shows and its state. When
 * there is no photo, the avatar falls back to initials of the title, coloured after the first
 * member who is not the current user.
 */
package ru.brivavia.chat.chats.list

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.chat.extensions.getText
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.messenger.ChatModel
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.team.R

/**
 * A chat of the list: avatar, name, who is typing or the last message, its time and the number of
 * unread messages. In choosing mode a check box shows whether the chat is chosen.
 */
class ChatDelegate(
    private val context: Context,
    private val selfUserId: Long,
    private val colorGenerator: ColorGenerator,
    private val callback: Callback
) : AbstractAdapterDelegate<ChatModel, Any, ChatDelegate.Holder>() {

    interface Callback {
        fun onChatClick(position: Int)
        fun onChatLongClick(position: Int)

        /**
         * Null outside choosing mode.
         */
        fun isChosen(chat: ChatModel): Boolean?
    }

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Pixel size of the initials drawable, so it matches the avatar's minimum photo size.
     */
    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    /**
     * formatDate picks between the two patterns: the time for today's messages, the day for older
     * ones.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("dd.MM.yy", Locale.getDefault())

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Claims ChatModel items only, so other delegates can handle other types in the same list.
        return item is ChatModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_chat, parent, false)).apply {
            itemView.setOnClickListener { callback.onChatClick(adapterPosition) }
            itemView.setOnLongClickListener {
                callback.onChatLongClick(adapterPosition)
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, item: ChatModel, payloads: MutableList<Any>) {
        val title = getTitle(item)
        holder.tvTitle.text = title
        // Gson leaves the message out when the server sends none.
        val last: MessageModel? = item.lastMessage?.message
        holder.tvLastMessage.text = when {
            // Typing wins over the last message. joinToString uses ", ", so typists ["A", "B"]
            // read "A, B".
            item.isTyping -> context.getString(R.string.chat_typing, item.typingPersons.joinToString())
            last != null -> getLastMessageText(item, last)
            else -> ""
        }
        // The time always comes from the last message, so a chat without one shows no time even
        // while someone is typing.
        holder.tvDate.text = last?.let { formatDate(it.createdAt) }.orEmpty()
        holder.tvUnreadCount.visibility = if (item.unreadMessagesCount > 0) View.VISIBLE else View.GONE
        // The count is written even when the badge is hidden; zero or less only hides it.
        holder.tvUnreadCount.text = item.unreadMessagesCount.toString()
        val isChosen = callback.isChosen(item)
        // null hides the box, and true or false shows it with that state.
        holder.checkbox.visibility = if (isChosen == null) View.GONE else View.VISIBLE
        holder.checkbox.isChecked = isChosen == true

        // A chat whose only member is the current user, or which has no members, gets the primary
        // colour.
        val color = item.users.firstOrNull { it.id != selfUserId }?.let { colorGenerator.from(it) }
            ?: ContextCompat.getColor(context, R.color.primary)
        val initials = TextDrawable(photoSize, photoSize, color, UserNameHelper.getInitials(title), true)
        ImageLoader.loadAsCircular(holder.ivAvatar, item.photo, null, initials)
    }

    /**
     * A null or blank title falls back to chat.getName for the current user's id.
     */
    private fun getTitle(chat: ChatModel) = chat.title?.takeIf { it.isNotBlank() } ?: chat.getName(selfUserId)

    private fun getLastMessageText(chat: ChatModel, message: MessageModel): String {
        // A forward shows what it forwards.
        val content = message.originalMessage?.takeIf { message.messageType == MessageTypeEnum.FORWARD } ?: message
        val text = content.getText()?.takeIf { it.isNotBlank() }
            ?: context.getString(if (content.isStickerMessage()) R.string.chat_message_sticker else R.string.chat_message_attachment)
        // Messages that are neither bubbles nor stickers are shown without any author prefix.
        if (!message.isBubbleMessage() && !message.isStickerMessage()) return text
        return when {
            // The prefix is chosen from the outer message, so a forward is credited to whoever
            // forwarded it: own messages use the "mine" format, group chats "Author: text", and
            // one-to-one chats the bare text.
            message.authorId == selfUserId -> context.getString(R.string.chat_last_message_mine, text)
            !chat.isOneToOne -> "${message.authorFullName.orEmpty()}: $text"
            else -> text
        }
    }

    private fun formatDate(time: Long): String =
        if (DateUtils.isToday(time)) timeFormat.format(Date(time)) else dateFormat.format(Date(time))

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAvatar = itemView.findViewById(R.id.ivAvatar) as ImageView
        val tvTitle = itemView.findViewById(R.id.tvTitle) as TextView
        val tvLastMessage = itemView.findViewById(R.id.tvLastMessage) as TextView
        val tvDate = itemView.findViewById(R.id.tvDate) as TextView
        val tvUnreadCount = itemView.findViewById(R.id.tvUnreadCount) as TextView
        val checkbox = itemView.findViewById(R.id.checkbox) as CheckBox
    }
}
