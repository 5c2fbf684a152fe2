/*
 * bind is the only entry point. It sets or hides every part of the row on each call, so a recycled
 * holder keeps nothing from the message it showed before. Direction, worked out against
 * selfUserId, sets the side and the bubble colour; callback decides the selection tint and whether
 * authors show. Images and videos go to the holder's own adapters, file rows are built as views
 * here, and getTimeText composes the status line.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ru.brivavia.chat.extensions.getCorrectDirection
import ru.brivavia.chat.extensions.getMessage
import ru.brivavia.chat.extensions.getText
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.messenger.message.DirectionEnum
import ru.brivavia.messenger.message.MessageModel
import ru.brivavia.messenger.message.MessageTypeEnum
import ru.brivavia.messenger.message.ReadStatusEnum
import ru.brivavia.publications.Attachment
import ru.brivavia.utils.DimensionUtils
import ru.team.R

/**
 * Binds a chat message (a bubble or a sticker) into its row: side and colour by direction, author
 * in group chats, the quoted or forwarded original, sticker, images, videos, files, text, and the
 * time with the edit mark and, for own messages, the sending or read state. A forward shows the
 * content of the original message.
 */
class MessageBindHelper(
    private val context: Context,
    private val selfUserId: Long,
    val callback: Callback
) {

    /**
     * Extends the image adapter's callback, so one object also serves taps on images.
     */
    interface Callback : MessageImageAdapter.Callback {
        fun onAttachedFileClick(attachment: Attachment)
        fun onMessageClick(position: Int)
        fun onMessageLongClick(position: Int)
        fun isSelected(message: MessageModel): Boolean
        fun isGroupChat(): Boolean
    }

    /**
     * One formatter is shared by all rows bound through this helper.
     */
    private val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val bubbleRadius = DimensionUtils.dp(12f).toFloat()
    private val outgoingColor = Color.parseColor("#FFDCEBFB")
    private val incomingColor = ContextCompat.getColor(context, R.color.grey100)
    /**
     * The selection tint covers the whole row behind the bubble.
     */
    private val selectedColor = Color.parseColor("#331E63B5")

    fun bind(holder: MessageDelegate.Holder, message: MessageModel) {
        val isOutgoing = message.getCorrectDirection(selfUserId) == DirectionEnum.OUTGOING
        val isForward = message.messageType == MessageTypeEnum.FORWARD
        // A forward without an original falls back to the message itself.
        val content = if (isForward) message.originalMessage ?: message else message

        (holder.itemView as LinearLayout).gravity = if (isOutgoing) Gravity.END else Gravity.START
        // Unselected rows are reset to transparent, so a recycled row does not keep an old
        // highlight.
        holder.itemView.setBackgroundColor(if (callback.isSelected(message)) selectedColor else Color.TRANSPARENT)
        // Stickers get no bubble background.
        holder.vgBubble.background = if (message.isStickerMessage()) null else GradientDrawable().apply {
            cornerRadius = bubbleRadius
            setColor(if (isOutgoing) outgoingColor else incomingColor)
        }

        // The author shows only for incoming messages in group chats; null hides the view.
        holder.tvAuthor.showText(message.authorFullName.takeIf { !isOutgoing && callback.isGroupChat() })
        bindOriginal(holder, message, isForward)

        val sticker = content.sticker
        holder.ivSticker.show(sticker != null)
        // Here the large image is preferred, unlike in the sticker picker.
        sticker?.let { ImageLoader.loadWithToken(holder.ivSticker, it.largeImageUrl ?: it.imageUrl, null, null) }

        val files = content.files
        holder.imageAdapter.replaceAll(files?.imagesList.orEmpty())
        // Visibility is judged after replaceAll, so an empty list hides its view.
        holder.rvImages.show(holder.imageAdapter.itemCount > 0)
        holder.videoAdapter.replaceAll(files?.videosList.orEmpty())
        holder.rvVideos.show(holder.videoAdapter.itemCount > 0)
        bindFiles(holder.vgFiles, files?.filesList.orEmpty())

        holder.tvText.showText(content.getMessage().takeIf { it.isNotBlank() })
        // The time and status come from the outer message, so a forward shows when it was
        // forwarded.
        holder.tvTime.text = getTimeText(message, isOutgoing)
    }

    private fun bindOriginal(holder: MessageDelegate.Holder, message: MessageModel, isForward: Boolean) {
        val original = message.originalMessage
        // The original block shows only for forwards and quotes that carry an original.
        holder.vgOriginal.show(original != null && (isForward || message.messageType == MessageTypeEnum.QUOTE))
        // With no original the block is hidden, and its old texts stay in the hidden views.
        if (original == null) return
        // A forward is labelled "forwarded from" with the author's name, and a quote shows the
        // bare name.
        holder.tvOriginalAuthor.text = if (isForward) {
            context.getString(R.string.chat_message_forwarded_from, original.authorFullName.orEmpty())
        } else {
            original.authorFullName
        }
        // A forward shows the original's content in the bubble itself.
        holder.tvOriginalText.showText(if (isForward) null else original.getText()?.takeIf { it.isNotBlank() }
            ?: context.getString(R.string.chat_message_attachment))
    }

    private fun bindFiles(vgFiles: LinearLayout, files: List<Attachment>) {
        // The old file rows are cleared first, so rebinding does not pile them up.
        vgFiles.removeAllViews()
        vgFiles.show(files.isNotEmpty())
        files.forEach { attachment ->
            vgFiles.addView(TextView(context).apply {
                text = attachment.name
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attach_file, 0, 0, 0)
                compoundDrawablePadding = DimensionUtils.dp(4f)
                setTextColor(ContextCompat.getColor(context, R.color.brivavia_blue))
                // Each row's listener captures its own attachment.
                setOnClickListener { callback.onAttachedFileClick(attachment) }
            })
        }
    }

    private fun getTimeText(message: MessageModel, isOutgoing: Boolean): String {
        val parts = arrayListOf(timeFormat.format(Date(message.createdAt)))
        // isUpdated is nullable; only true adds the edit mark.
        if (message.isUpdated == true) parts.add(context.getString(R.string.chat_message_edited))
        // Example: an edited outgoing message that was read gives the time, the edit mark and the
        // read label joined by spaces. A null status reads as still sending.
        if (isOutgoing) parts.add(context.getString(when (message.status) {
            null -> R.string.chat_message_status_sending
            ReadStatusEnum.READ -> R.string.chat_message_status_read
            ReadStatusEnum.UNREAD -> R.string.chat_message_status_sent
        }))
        return parts.joinToString(" ")
    }

    private fun View.show(isVisible: Boolean) {
        visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    private fun TextView.showText(value: CharSequence?) {
        // Callers pass null for blank text, so an empty value hides the view instead of showing an
        // empty line.
        show(value != null)
        text = value
    }
}
