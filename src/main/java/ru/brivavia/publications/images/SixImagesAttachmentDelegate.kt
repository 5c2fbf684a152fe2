/*
 * Renders a six-entry attachment list as one grid row. onBindViewHolder gives the list to the
 * holder and fills each of the six slots: the play overlay shows only when
 * imageAttachmentPathExtractor reports VIDEO, and imageBinder loads the extracted URI. The Holder
 * looks up its six image views and six overlays once, in layout order, so index i means the same
 * slot in both lists and in the item. Each image's click passes callback the list from the last
 * bind and that slot index, so a bind must come before any tap.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.team.R

/**
 * Adapter delegate for an attachment list of exactly six entries: entry i goes to slot i, and a tap on
 * slot i reports the whole list and i to callback.
 */
class SixImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: ((files: List<T>, position: Int) -> Unit)
) : AbsListItemAdapterDelegate<List<T>, Any, SixImagesAttachmentDelegate.Holder<T>>() {
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only the size is checked. The element type is erased at runtime, so any six-element list in
     * the adapter comes here.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) =
        item is List<*> && item.size == 6

    override fun onCreateViewHolder(parent: ViewGroup) =
        Holder(inflater.inflate(R.layout.publication_item_images_six, parent, false), callback)

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // The click listeners are created once per holder and read files when tapped, so setting
        // it here makes a tap report the list of the current bind, not an earlier one.
        holder.files = item
        holder.images.forEachIndexed { i, image ->
            holder.overlays[i].visibility =
                if (imageAttachmentPathExtractor.getContentType(item[i]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            imageBinder.bind(image, imageAttachmentPathExtractor.extractUri(item[i]))
        }
    }

    class Holder<T>(itemView: View, callback: ((files: List<T>, position: Int) -> Unit)) :
        RecyclerView.ViewHolder(itemView) {
        lateinit var files: List<T>

        val images: List<ImageView> = listOf(
            R.id.ivImageOne, R.id.ivImageTwo, R.id.ivImageThree,
            R.id.ivImageFour, R.id.ivImageFive, R.id.ivImageSix
        ).map { itemView.findViewById<ImageView>(it) }
        val overlays: List<ImageView> = listOf(
            R.id.ivOverlay1, R.id.ivOverlay2, R.id.ivOverlay3,
            R.id.ivOverlay4, R.id.ivOverlay5, R.id.ivOverlay6
        ).map { itemView.findViewById<ImageView>(it) }

        init {
            // Each image keeps its own flag, so only repeated taps on the same image are dropped.
            images.forEachIndexed { i, image ->
                image.setOnClickListener(object : View.OnClickListener {
                    private var notClicked = true
                    override fun onClick(view: View) {
                        if (!notClicked) return
                        notClicked = false
                        callback(files, i)
                        // The flag is set back after DEFAULT_DELAY_MS, so another tap on this
                        // image within that time is ignored.
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                })
            }
        }
    }
}
