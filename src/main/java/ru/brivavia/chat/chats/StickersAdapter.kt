/*
 * Lists the stickers of one set as 80dp squares built in code, so Holder keeps only the ImageView.
 * A tap looks up the holder's current position and hands that Sticker to onStickerClick.
 */
package ru.brivavia.chat.chats

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.BaseAdapter
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.messenger.Sticker
import ru.brivavia.utils.DimensionUtils

/**
 * The stickers of the chosen set; a tap hands the sticker to [onStickerClick].
 */
class StickersAdapter(
    private val context: Context,
    private val onStickerClick: (Sticker) -> Unit
) : BaseAdapter<Sticker, StickersAdapter.Holder>() {

    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val size = DimensionUtils.dp(80f)
        val imageView = ImageView(context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            val padding = DimensionUtils.dp(4f)
            setPadding(padding, padding, padding, padding)
        }
        return Holder(imageView).apply {
            imageView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION comes while the item is being removed or before layout. Skipping it
                // keeps getItem from being called with -1.
                if (position != RecyclerView.NO_POSITION) onStickerClick(getItem(position))
            }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val sticker = getItem(position)
        // The small image is preferred, and largeImageUrl is used only when imageUrl is null.
        ImageLoader.loadWithToken(holder.imageView, sticker.imageUrl ?: sticker.largeImageUrl, null, null)
    }
}
