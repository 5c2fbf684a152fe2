/*
 * Shows one 48dp square tab per sticker set, filled from the image of the set's first sticker, and
 * tints the tab at selectedPosition with the divider colour. A tap reports the clicked view's id
 * and the holder's position through onClick. The adapter never changes selectedPosition on a tap,
 * so the highlight moves only when the owner sets the field and rebinds.
 */
package ru.brivavia.chat.chats

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.base.BaseAdapter
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.messenger.StickerSet
import ru.brivavia.utils.DimensionUtils
import ru.team.R

/**
 * The tabs of the sticker sets, each showing the set's first sticker; the chosen one is
 * highlighted. A tap calls [onClick] with the view id and the position.
 */
class StickerSetsAdapter(
    private val context: Context,
    private val onClick: (Int, Int) -> Unit
) : BaseAdapter<StickerSet, StickerSetsAdapter.Holder>() {

    /**
     * Read only in onBindViewHolder, so setting it does not redraw the tabs.
     */
    var selectedPosition = 0

    class Holder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val size = DimensionUtils.dp(48f)
        val imageView = ImageView(context).apply {
            layoutParams = RecyclerView.LayoutParams(size, size)
            val padding = DimensionUtils.dp(8f)
            setPadding(padding, padding, padding, padding)
        }
        return Holder(imageView).apply {
            // The position is read when the tab is tapped, not when the holder is created, so a
            // recycled holder reports the set it shows now.
            imageView.setOnClickListener { onClick(it.id, adapterPosition) }
        }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.imageView.setBackgroundColor(
            if (position == selectedPosition) ContextCompat.getColor(context, R.color.gray_divider) else Color.TRANSPARENT
        )
        // A set with no stickers gives a null URL here.
        ImageLoader.loadWithToken(holder.imageView, getItem(position).stickers.firstOrNull()?.imageUrl, null, null)
    }
}
