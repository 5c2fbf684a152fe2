/*
 * Handles a tap on a sticker set, taking an unused first argument and the position. It posts the
 * selection click to the sticker-set list, then immediately fills the sticker list with that set's
 * stickers.
 */
package ru.brivavia.chat.chats

import androidx.recyclerview.widget.RecyclerView

import ru.brivavia.app.R

internal class StickerSetSelectedHandler(val activity: SingleChatActivity)
    : (Int, Int) -> Unit {

    override fun invoke(ignored: Int, position: Int) {
        with(activity) {
            // Posting defers the click to the view's message queue, so it runs after the adapter
            // update below.
            findViewById<RecyclerView>(R.id.rvStickerSets).post(
                    StickerPositionRunnable(this@StickerSetSelectedHandler, position))
            val stickerSet = stickerSetsAdapter.getItem(position)
            stickersAdapter.replaceAll(stickerSet!!.stickers)
        }
    }
}
