/*
 * Supplies the chat list's rows for bubble and sticker messages. Each holder is inflated once with
 * two horizontal lists, one for images and one for videos. Their adapters receive the same
 * callback as the row's own click listeners. All per-item drawing is left to the bind helper,
 * which receives the holder and the message.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.pagination.chat.AbstractAdapterDelegate
import ru.brivavia.messenger.message.MessageModel
import ru.team.R

/**
 * Rows of the messages users write: bubbles and stickers, bound by [MessageBindHelper].
 */
class MessageDelegate(
    private val context: Context,
    private val bindHelper: MessageBindHelper
) : AbstractAdapterDelegate<MessageModel, Any, MessageDelegate.Holder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // A MessageModel that is neither a bubble nor a sticker gets false here, so this delegate
        // never binds it.
        return item is MessageModel && (item.isBubbleMessage() || item.isStickerMessage())
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // The callback is read once per holder; the row listeners and both media adapters keep
        // this instance.
        val callback = bindHelper.callback
        return Holder(inflater.inflate(R.layout.item_message, parent, false)).apply {
            imageAdapter = MessageImageAdapter(context, callback)
            rvImages.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            rvImages.adapter = imageAdapter
            videoAdapter = MessageVideoAdapter(context, callback)
            rvVideos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            rvVideos.adapter = videoAdapter
            // The position is read at click time, so after the row is removed it can be
            // RecyclerView.NO_POSITION (-1).
            itemView.setOnClickListener { callback.onMessageClick(adapterPosition) }
            itemView.setOnLongClickListener {
                callback.onMessageLongClick(adapterPosition)
                // Returning true consumes the long press, so no ordinary click follows it.
                true
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, item: MessageModel, payloads: MutableList<Any>) {
        bindHelper.bind(holder, item)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val vgBubble = itemView.findViewById(R.id.vgBubble) as LinearLayout
        val tvAuthor = itemView.findViewById(R.id.tvAuthor) as TextView
        val vgOriginal = itemView.findViewById(R.id.vgOriginal) as View
        val tvOriginalAuthor = itemView.findViewById(R.id.tvOriginalAuthor) as TextView
        val tvOriginalText = itemView.findViewById(R.id.tvOriginalText) as TextView
        val ivSticker = itemView.findViewById(R.id.ivSticker) as ImageView
        val rvImages = itemView.findViewById(R.id.rvImages) as RecyclerView
        val rvVideos = itemView.findViewById(R.id.rvVideos) as RecyclerView
        val vgFiles = itemView.findViewById(R.id.vgFiles) as LinearLayout
        val tvText = itemView.findViewById(R.id.tvText) as TextView
        val tvTime = itemView.findViewById(R.id.tvTime) as TextView
        /**
         * Both are set in onCreateViewHolder before any bind; reading either one earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var imageAdapter: MessageImageAdapter
        lateinit var videoAdapter: MessageVideoAdapter
    }
}
