/*
 * Renders a feed item that holds exactly two attachments as two image slots with video overlays,
 * using the same create, bind and click flow as the three-image delegate. onCreateViewHolder
 * inflates the layout and installs the click listeners once. onBindViewHolder stores the list in
 * the holder and fills both slots from the extractor. A tap passes the whole bound list plus index
 * 0 or 1 to the callback.
 */
package ru.brivavia.publications.images

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.ViewCompatUtils
import ru.team.R

internal class TwoImagesAttachmentDelegate<T : Any>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageUriExtractor: ImageUriExtractor<in T>,
    private val callback: (List<T>, Int) -> Unit,
) : AbsListItemAdapterDelegate<List<T>, Any, TwoImagesAttachmentDelegate.Holder<T>>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Only the size is checked, so any two-element List matches whatever it contains.
     */
    override fun isForViewType(item: Any, items: List<Any>, position: Int) =
        item is List<*> && item.size == 2

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        val view = inflater.inflate(R.layout.publication_item_images_two, parent, false)
        return Holder(
            itemView = view,
            callback = callback
        )
    }

    override fun onBindViewHolder(
        item: List<T>,
        holder: Holder<T>,
        payloads: List<Any>
    ) {
        // This is set before the listeners can fire, because files is lateinit and a tap on an
        // unbound holder would throw.
        holder.files = item
        // Both branches assign visibility, so a recycled holder never keeps the overlay from an
        // earlier item.
        holder.ivOverlayOne.visibility =
            if (imageUriExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility =
            if (imageUriExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        // The slot index here matches the index that the corresponding click listener passes to
        // the callback.
        imageBinder.bind(view = holder.ivImageOne, data = imageUriExtractor.extractUri(item[0]))
        imageBinder.bind(view = holder.ivImageTwo, data = imageUriExtractor.extractUri(item[1]))
    }

    internal class Holder<T>(
        itemView: View,
        callback: (List<T>, Int) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        val ivImageOne: ImageView = itemView.findViewById(ru.brivavia.app.R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(ru.brivavia.app.R.id.ivImageTwo)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        lateinit var files: List<T>

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // This blocks repeated taps on this image until the reset posted after
                // ViewCompatUtils.DEFAULT_DELAY_MS runs, and the second image has its own
                // independent flag.
                private var notClicked: Boolean = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 1)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
