/*
 * Renders a feed item that is a list of exactly three attachments as three image slots, each with
 * an overlay shown only for video content. The adapter calls isForViewType to pick this delegate,
 * then onCreateViewHolder to inflate the layout and attach the click listeners once, then
 * onBindViewHolder to push each list into a reused holder. The holder keeps the bound list in
 * files, so its listeners can pass the whole list and the tapped slot index to the callback.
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

internal class ThreeImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageUriExtractor: ImageUriExtractor<in T>,
    private val callback: (List<T>, Int) -> Unit,
) : AbsListItemAdapterDelegate<List<T>, Any, ThreeImagesAttachmentDelegate.Holder<T>>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Only the size is checked, so any List with three elements matches whatever its element type,
     * and it is then treated as List<T> when bound.
     */
    override fun isForViewType(item: Any, items: List<Any>, position: Int) =
        item is List<*> && item.size == 3

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        val view = inflater.inflate(R.layout.publication_item_images_three, parent, false)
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
        // This must run before any tap, since the listeners read files, and a click on a holder
        // that was never bound would throw because files is lateinit.
        holder.files = item
        // Each overlay is set in both directions because holders are recycled, and skipping one
        // would leave a previous item's video overlay showing.
        if(imageUriExtractor.getContentType(item[0]) == ContentType.VIDEO)
            holder.ivOverlayOne.visibility = View.VISIBLE
        else holder.ivOverlayOne.visibility = View.GONE
        if(imageUriExtractor.getContentType(item[1]) == ContentType.VIDEO)
            holder.ivOverlayTwo.visibility = View.VISIBLE
        else holder.ivOverlayTwo.visibility = View.GONE
        if(imageUriExtractor.getContentType(item[2]) == ContentType.VIDEO)
            holder.ivOverlayThree.visibility = View.VISIBLE
        else holder.ivOverlayThree.visibility = View.GONE
        imageBinder.bind(view = holder.ivImageOne, data = imageUriExtractor.extractUri(item[0]))
        imageBinder.bind(view = holder.ivImageTwo, data = imageUriExtractor.extractUri(item[1]))
        imageBinder.bind(view = holder.ivImageThree, data = imageUriExtractor.extractUri(item[2]))
    }

    @Suppress("MemberVisibilityCanBePrivate")
    internal class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        lateinit var files: List<T>

        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // This flag belongs to one listener, so after a tap further taps on this same
                // image are ignored until the posted reset runs, while the other two images keep
                // their own flags.
                private var notClicked: Boolean = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        // The reset is posted to the view's queue with
                        // ViewCompatUtils.DEFAULT_DELAY_MS, so the flag becomes true again only
                        // after that delay has passed.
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
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(v: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 2)
                        v.postDelayed({ notClicked = true }, ViewCompatUtils.DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
