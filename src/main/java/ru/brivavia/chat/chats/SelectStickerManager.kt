package ru.brivavia.chat.chats

/**
 * Moves the highlight of the sticker set tabs to the tapped set.
 */
class SelectStickerManager(private val adapter: StickerSetsAdapter) {

    fun onItemClick(position: Int) {
        val previous = adapter.selectedPosition
        adapter.selectedPosition = position
        adapter.notifyItemChanged(previous)
        adapter.notifyItemChanged(position)
    }
}
