/*
 * Renders an attachment list of exactly seven entries as one RecyclerView row in a seven-image
 * layout, as a delegate for an adapter-delegates list adapter. The adapter asks isForViewType to
 * route a seven-element list here. onCreateViewHolder inflates the layout and builds a Holder
 * wired to the click callback. onBindViewHolder stores the list in the holder, shows a video
 * overlay over each slot whose entry the extractor reports as VIDEO, and hands each entry's URI to
 * the ImageBinder. Holder's click listeners pass the list from the latest bind, with the tapped
 * slot's index from 0 to 6, to the callback.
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

/**
 * Generic over T, the attachment type: the extractor turns each T into a content type and a URI,
 * and the callback receives the whole list plus the tapped index.
 */
class SevenImagesAttachmentDelegate<T>(
    context     : Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: ((files: List<T>, position: Int) -> Unit)
) : AbsListItemAdapterDelegate<List<T>, Any, SevenImagesAttachmentDelegate.Holder<T>>() {
    /**
     * Built once from the constructor context and reused for every row this delegate inflates.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Matches any List of size 7 without checking element types, so lists of 6 or 8 entries go to
     * other delegates; binding then treats the item as List<T>.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) =
        item is List<*> && item.size == 7

    override fun onCreateViewHolder(parent: ViewGroup) =
        Holder(inflater.inflate(R.layout.publication_item_images_seven, parent, false), callback)

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Stored first so the holder's click listeners, which read files only when tapped, report
        // this list; a recycled holder therefore reports its most recent bind.
        holder.files = item

        // Slot i shows its overlay only when entry i is VIDEO and is GONE otherwise; both branches
        // are set because holders are reused and an earlier bind may have shown the overlay.
        holder.ivOverlayOne.visibility = if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility = if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayThree.visibility = if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayFour.visibility = if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayFive.visibility = if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlaySix.visibility = if (imageAttachmentPathExtractor.getContentType(item[5]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlaySeven.visibility = if (imageAttachmentPathExtractor.getContentType(item[6]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        
        // Indexes 0 to 6 map to slots One to Seven; the click listeners keep the same order, so
        // the index sent to the callback matches the image tapped.
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
        imageBinder.bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
        imageBinder.bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
        imageBinder.bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
        imageBinder.bind(holder.ivImageFive, imageAttachmentPathExtractor.extractUri(item[4]))
        imageBinder.bind(holder.ivImageSix, imageAttachmentPathExtractor.extractUri(item[5]))
        imageBinder.bind(holder.ivImageSeven, imageAttachmentPathExtractor.extractUri(item[6]))

    }

    /**
     * Holds the fourteen views of the seven-slot layout, looked up once per inflation, plus the
     * list from the latest bind.
     */
    class Holder<T>(itemView: View, callback: ((files: List<T>, position: Int) -> Unit)) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Assigned by onBindViewHolder and read by every click listener.
         */
        lateinit var files: List<T>

        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)
        val ivImageSix: ImageView = itemView.findViewById(R.id.ivImageSix)
        val ivImageSeven: ImageView = itemView.findViewById(R.id.ivImageSeven)
        /**
         * Overlay ids use digits while image ids use words; each overlay pairs with the image of
         * the same number.
         */
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        val ivOverlaySix: ImageView = itemView.findViewById(R.id.ivOverlay6)
        val ivOverlaySeven: ImageView = itemView.findViewById(R.id.ivOverlay7)

        init {
            // Each listener throttles taps on its own image: notClicked drops taps until a reset
            // posted on the view runs after DEFAULT_DELAY_MS. Example: two quick taps on slot one
            // give a single callback(files, 0). A tap on slot two in between still goes through,
            // since each listener has its own flag.
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 0)
                    // The reset is posted after the callback returns, so the delay counts from the
                    // end of the callback.
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 1)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 2)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 3)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 4)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 5)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
            ivImageSeven.setOnClickListener(object : View.OnClickListener {
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
                private var notClicked = true
                override fun onClick(view: View) {
                    if (!notClicked) return
                    notClicked = false
                    callback(files, 6)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            })
        }
    }
}
