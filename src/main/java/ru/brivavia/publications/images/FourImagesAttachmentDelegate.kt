/*
 * Binds a publication attachment list of exactly four entries into a four-cell layout, placing
 * entry i in cell i+1. isForViewType decides which items this delegate claims, and
 * onCreateViewHolder inflates the layout and installs the click listeners once per holder. On
 * every bind, onBindViewHolder stores the list in the holder, toggles the video overlays and loads
 * the four images. A tap reports the bound list and the zero-based cell index to the constructor
 * callback, and each cell is throttled on its own.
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
 * Делегат для прикрепленных фотографий. Отображает четыре элемента.
 */
class FourImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: (List<T>, Int) -> Unit
) :
    AbsListItemAdapterDelegate<List<T>, Any, FourImagesAttachmentDelegate.Holder<T>>() {

    /**
     * Assigned in init from the constructor parameter of the same name, then used on every bind to
     * read each entry's content type and address.
     */
    private val imageAttachmentPathExtractor: ImageUriExtractor<T>
    /**
     * Created once from the constructor context and reused for every holder this delegate
     * inflates.
     */
    private var inflater = LayoutInflater.from(context)

    init {
        this.imageAttachmentPathExtractor = imageAttachmentPathExtractor
    }

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        // Only list shape and size are checked, because List<*> cannot test element types. For
        // example, a List<String> of size 4 returns true, while a list of size 3 returns false.
        return item is List<*> && item.size == 4
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        return Holder<T>(
            inflater.inflate(R.layout.publication_item_images_four, parent, false),
            callback
        )
    }

    /**
     * holder.files is set first because the listeners read it at tap time, so a recycled holder
     * reports the list bound most recently.
     */
    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        holder.files = item

        // Both branches set visibility because a recycled holder keeps the overlay state from its
        // previous item. Any ContentType other than VIDEO hides the overlay.
        if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) {
            holder.ivOverlayOne.visibility = View.VISIBLE
        } else {
            holder.ivOverlayOne.visibility = View.GONE
        }
        if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) {
            holder.ivOverlayTwo.visibility = View.VISIBLE
        } else {
            holder.ivOverlayTwo.visibility = View.GONE
        }
        if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) {
            holder.ivOverlayThree.visibility = View.VISIBLE
        } else {
            holder.ivOverlayThree.visibility = View.GONE
        }
        if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) {
            holder.ivOverlayFour.visibility = View.VISIBLE
        } else {
            holder.ivOverlayFour.visibility = View.GONE
        }

        // extractUri may return null, which goes unchanged to imageBinder. Entries item[0] to
        // item[3] fill cells one to four in order.
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
        imageBinder.bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
        imageBinder.bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
        imageBinder.bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
    }

    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {

        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        init {

            // Listeners are set once per holder, not on each bind. notClicked belongs to each
            // listener separately, so a second tap on image one within DEFAULT_DELAY_MS is
            // ignored, while a tap on image two still fires callback(files, 1).
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 1)
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 2)
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 3)
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
        }

        /**
         * onBindViewHolder must assign this before any tap reaches a listener. Reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var files: List<T>
    }
}
