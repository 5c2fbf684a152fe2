/*
 * Renders a nine-entry publication attachment list into a nine-cell layout, placing entry i in
 * cell i+1. isForViewType claims only nine-entry lists, and onCreateViewHolder inflates the
 * layout. Holder then looks up all eighteen views and installs its click listeners once.
 * onBindViewHolder runs on every bind: it stores the list in the holder, sets the video overlays
 * and asks imageBinder to load each cell. A tap passes the holder's current list and the cell's
 * zero-based index to callback, and each cell is throttled independently.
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
 * The extractor parameter is typed ImageUriExtractor<in T>, so an extractor written for a
 * supertype of T, such as ImageUriExtractor<Any?>, is accepted.
 */
class NineImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
    private val callback: ((List<T>, Int) -> Unit)
) : AbsListItemAdapterDelegate<List<T>, Any, NineImagesAttachmentDelegate.Holder<T>>() {
    /**
     * Built once from the constructor context; every holder inflated by this delegate reuses it.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)
    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        // Matching uses shape and size only, because List<*> cannot test element types. Any list
        // of exactly nine entries is claimed, and lists of eight or ten are rejected.
        return item is List<*> && item.size == 9
    }
    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        // attachToRoot is false because RecyclerView attaches the item view itself. The parent is
        // still passed so the layout params are resolved against it.
        val view = inflater.inflate(R.layout.publication_item_images_nine, parent, false)
        return Holder(view, callback)
    }
    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: List<Any>) {
        // Stored before anything else because the listeners read files when tapped, so a recycled
        // holder reports the newest bound list.
        holder.files = item
        // All nine overlays are hidden first because a recycled holder keeps the visibility left
        // by its previous list, and the checks below then reveal only the video cells. For
        // example, if only entries 2 and 7 are videos, overlays Three and Eight end up VISIBLE and
        // the other seven stay GONE.
        holder.ivOverlayOne.visibility = View.GONE
        holder.ivOverlayTwo.visibility = View.GONE
        holder.ivOverlayThree.visibility = View.GONE
        holder.ivOverlayFour.visibility = View.GONE
        holder.ivOverlayFive.visibility = View.GONE
        holder.ivOverlaySix.visibility = View.GONE
        holder.ivOverlaySeven.visibility = View.GONE
        holder.ivOverlayEight.visibility = View.GONE
        holder.ivOverlayNine.visibility = View.GONE
        // getContentType accepts T?, so list entries are handed to the extractor as they are,
        // including null ones when T is nullable.
        if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) {
            holder.ivOverlayOne.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) {
            holder.ivOverlayTwo.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) {
            holder.ivOverlayThree.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) {
            holder.ivOverlayFour.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) {
            holder.ivOverlayFive.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[5]) == ContentType.VIDEO) {
            holder.ivOverlaySix.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[6]) == ContentType.VIDEO) {
            holder.ivOverlaySeven.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[7]) == ContentType.VIDEO) {
            holder.ivOverlayEight.visibility = View.VISIBLE
        }
        if (imageAttachmentPathExtractor.getContentType(item[8]) == ContentType.VIDEO) {
            holder.ivOverlayNine.visibility = View.VISIBLE
        }
        // Each cell receives extractUri of the entry at the same position. A null result goes
        // unchanged to imageBinder, whose implementation decides what to show.
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
        imageBinder.bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
        imageBinder.bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
        imageBinder.bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
        imageBinder.bind(holder.ivImageFive, imageAttachmentPathExtractor.extractUri(item[4]))
        imageBinder.bind(holder.ivImageSix, imageAttachmentPathExtractor.extractUri(item[5]))
        imageBinder.bind(holder.ivImageSeven, imageAttachmentPathExtractor.extractUri(item[6]))
        imageBinder.bind(holder.ivImageEight, imageAttachmentPathExtractor.extractUri(item[7]))
        imageBinder.bind(holder.ivImageNine, imageAttachmentPathExtractor.extractUri(item[8]))
    }
    class Holder<T>(itemView: View, callback: ((List<T>, Int) -> Unit)) : RecyclerView.ViewHolder(
        itemView
    ) {
        /**
         * These views are looked up once in init and kept for the holder's lifetime, so binding
         * does no view lookups.
         */
        val ivImageOne: ImageView
        val ivImageTwo: ImageView
        val ivImageThree: ImageView
        val ivImageFour: ImageView
        val ivImageFive: ImageView
        val ivImageSix: ImageView
        val ivImageSeven: ImageView
        val ivImageEight: ImageView
        val ivImageNine: ImageView
        val ivOverlayOne: ImageView
        val ivOverlayTwo: ImageView
        val ivOverlayThree: ImageView
        val ivOverlayFour: ImageView
        val ivOverlayFive: ImageView
        val ivOverlaySix: ImageView
        val ivOverlaySeven: ImageView
        val ivOverlayEight: ImageView
        val ivOverlayNine: ImageView
        /**
         * onBindViewHolder must set this before any tap reaches a listener. Reading it earlier
         * throws UninitializedPropertyAccessException.
         */
        lateinit var files: List<T>
        init {
            ivImageOne = itemView.findViewById(R.id.ivImageOne)
            ivImageTwo = itemView.findViewById(R.id.ivImageTwo)
            ivImageThree = itemView.findViewById(R.id.ivImageThree)
            ivImageFour = itemView.findViewById(R.id.ivImageFour)
            ivImageFive = itemView.findViewById(R.id.ivImageFive)
            ivImageSix = itemView.findViewById(R.id.ivImageSix)
            ivImageSeven = itemView.findViewById(R.id.ivImageSeven)
            ivImageEight = itemView.findViewById(R.id.ivImageEight)
            ivImageNine = itemView.findViewById(R.id.ivImageNine)
            ivOverlayOne = itemView.findViewById(R.id.ivOverlay1)
            ivOverlayTwo = itemView.findViewById(R.id.ivOverlay2)
            ivOverlayThree = itemView.findViewById(R.id.ivOverlay3)
            ivOverlayFour = itemView.findViewById(R.id.ivOverlay4)
            ivOverlayFive = itemView.findViewById(R.id.ivOverlay5)
            ivOverlaySix = itemView.findViewById(R.id.ivOverlay6)
            ivOverlaySeven = itemView.findViewById(R.id.ivOverlay7)
            ivOverlayEight = itemView.findViewById(R.id.ivOverlay8)
            ivOverlayNine = itemView.findViewById(R.id.ivOverlay9)
            // Each listener ignores further clicks until DELAY_MS has passed
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // This flag belongs to one listener only, so locking one cell leaves the others
                // clickable. For example, right after a tap on image one, image two still fires
                // callback(files, 1).
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // files is read at tap time, not when the listener was installed, so index
                        // 0 always refers to item[0] of the list currently bound.
                        callback.invoke(files, 0)
                        // The flag is cleared later by a runnable posted through the tapped view,
                        // not here, so this call returns with the cell still locked.
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 1)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 2)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 3)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            // The remaining listeners repeat the same pattern and differ only in the index they
            // pass: cell five reports 4, and so on up to cell nine, which reports 8.
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 4)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 5)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageSeven.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 6)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }

            })
            ivImageEight.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 7)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
            ivImageNine.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true
                private val DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 8)
                        view.postDelayed({ notClicked = true }, DELAY_MS)
                    }
                }
            })
        }
    }
}
