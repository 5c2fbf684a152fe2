/*
 * Displays a list entry made of exactly ten media attachments as one RecyclerView item, plugged
 * into an AdapterDelegates adapter. isForViewType picks the item, onCreateViewHolder inflates the
 * ten-slot layout, and onBindViewHolder fills it: each slot gets a video overlay when its element
 * is VIDEO and an image loaded through imageBinder from the URI the extractor returns. The
 * holder's files field is the state shared between binding and clicking, so a bind must happen
 * before any tap is reported. Tapping slot i passes the whole list and index i to the callback,
 * and repeat taps on the same slot are ignored until a short delay has passed.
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
 * T is the attachment type. The extractor turns each T into a content type and a URI, and the
 * callback receives the bound list together with a slot index from 0 to 9.
 */
class TenImagesAttachmentDelegate<T>(context: Context,
                                       private val imageBinder: ImageBinder,
                                       private val imageAttachmentPathExtractor: ImageUriExtractor<T>,
                                       private val callback: (publications: List<T>, imagePosition: Int) -> Unit) : AbsListItemAdapterDelegate<List<T>, Any, TenImagesAttachmentDelegate.Holder<T>>() {
    /**
     * Created once from the constructor's context and reused for every holder this delegate
     * inflates.
     */
    private var inflater = LayoutInflater.from(context)

    /**
     * Erasure leaves only List<*> to test, so any list of exactly ten elements matches whatever
     * its element type is. A list of 9 or 11 elements is not handled by this delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
            item is List<*> && item.size == 10

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        // attachToRoot is false because RecyclerView attaches the item view itself. Passing parent
        // still lets the layout's params resolve against it.
        val view = inflater.inflate(R.layout.publication_item_images_ten, parent, false)
        return Holder<T>(view, callback)
    }


    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Set on every bind so that a recycled holder's click listeners report the current list
        // and not the one it showed before.
        holder.files = item
        // Visibility is set in both directions because a recycled holder may still show an overlay
        // from its previous item. For example, if item[0] is VIDEO, ivOverlayOne becomes VISIBLE;
        // any other type makes it GONE.
        holder.ivOverlayOne.visibility = if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTwo.visibility = if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayThree.visibility = if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayFour.visibility = if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayFive.visibility = if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlaySix.visibility = if (imageAttachmentPathExtractor.getContentType(item[5]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlaySeven.visibility = if (imageAttachmentPathExtractor.getContentType(item[6]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayEight.visibility = if (imageAttachmentPathExtractor.getContentType(item[7]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayNine.visibility = if (imageAttachmentPathExtractor.getContentType(item[8]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        holder.ivOverlayTen.visibility = if (imageAttachmentPathExtractor.getContentType(item[9]) == ContentType.VIDEO) View.VISIBLE else View.GONE
        // item[i] goes into the (i+1)-th image view, the same index that view's click listener
        // passes to the callback. For example, item[0] is shown in ivImageOne, and tapping it
        // reports index 0.
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
        imageBinder.bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
        imageBinder.bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
        imageBinder.bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
        imageBinder.bind(holder.ivImageFive, imageAttachmentPathExtractor.extractUri(item[4]))
        imageBinder.bind(holder.ivImageSix, imageAttachmentPathExtractor.extractUri(item[5]))
        imageBinder.bind(holder.ivImageSeven, imageAttachmentPathExtractor.extractUri(item[6]))
        imageBinder.bind(holder.ivImageEight, imageAttachmentPathExtractor.extractUri(item[7]))
        imageBinder.bind(holder.ivImageNine, imageAttachmentPathExtractor.extractUri(item[8]))
        imageBinder.bind(holder.ivImageTen, imageAttachmentPathExtractor.extractUri(item[9]))
    }

    /**
     * The twenty child views are looked up once when the holder is created and reused on every
     * later bind.
     */
    class Holder<T>(itemView: View, callback: (publications: List<T>, imagePosition: Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * lateinit: a tap that arrives before the first onBindViewHolder would throw
         * UninitializedPropertyAccessException when the listener reads files.
         */
        lateinit var files: List<T>
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)
        val ivImageSix: ImageView = itemView.findViewById(R.id.ivImageSix)
        val ivImageSeven: ImageView = itemView.findViewById(R.id.ivImageSeven)
        val ivImageEight: ImageView = itemView.findViewById(R.id.ivImageEight)
        val ivImageNine: ImageView = itemView.findViewById(R.id.ivImageNine)
        val ivImageTen: ImageView = itemView.findViewById(R.id.ivImageTen)
        /**
         * The overlay ids are numbered 1 to 10 while the image ids are spelled out. The n-th
         * overlay field matches ivOverlayn and sits over the n-th image.
         */
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        val ivOverlaySix: ImageView = itemView.findViewById(R.id.ivOverlay6)
        val ivOverlaySeven: ImageView = itemView.findViewById(R.id.ivOverlay7)
        val ivOverlayEight: ImageView = itemView.findViewById(R.id.ivOverlay8)
        val ivOverlayNine: ImageView = itemView.findViewById(R.id.ivOverlay9)
        val ivOverlayTen: ImageView = itemView.findViewById(R.id.ivOverlay10)

        /**
         * Listeners are registered once per holder. They read files at click time, so rebinding
         * changes what they report without registering them again.
         */
        init {
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Each listener owns its own flag, so the slots are throttled separately. Two
                // quick taps on image one give one callback, while a tap on image two in that
                // window still fires.
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 0)
                        // The flag is reset through the view's message queue after
                        // DEFAULT_DELAY_MS. Until then, further taps on this image do nothing.
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // Same throttled pattern as the first slot, reporting index 1 for the
                        // second image.
                        callback.invoke(files, 1)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 2)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 3)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 4)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // Sixth slot, index 5. The index is fixed when the listener is created,
                        // not read from the adapter position.
                        callback.invoke(files, 5)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageSeven.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 6)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageEight.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 7)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageNine.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 8)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
            ivImageTen.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // The last slot reports index 9, the highest valid index in the
                        // ten-element list that isForViewType guarantees.
                        callback.invoke(files, 9)
                        view.postDelayed(Runnable { notClicked = true }, delayMs)
                    }
                }
            })
        }
    }
}
