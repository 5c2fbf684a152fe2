/*
 * Deferred task that passes a sticker-set position to the activity's sticker selection manager as
 * a click.
 */
package ru.brivavia.chat.chats

internal class StickerPositionRunnable(
        private val owner: StickerSetSelectedHandler,
        private val position: Int
): Runnable {
    override fun run() {
        owner.activity.selectStickerManager!!.onItemClick(position)
    }
}
