/*
 * Shows a publication item holding exactly five image or video attachments as one RecyclerView row
 * through the AdapterDelegates library. The delegate claims any five-element list, inflates the
 * five-slot layout and, on bind, stores the list in the holder. For each slot it shows a play
 * overlay when the element's content type is VIDEO, then passes the element's URI to the image
 * binder. The holder wires click listeners once, at creation. Each listener reports the holder's
 * current list and a fixed slot index, 0 to 4, to the callback.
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
 * T is the attachment type; the extractor turns each T into a content type and a URI, and the
 * callback receives the whole list plus the tapped slot.
 */
class FiveImagesAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    private val imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: (files: List<T>, position: Int) -> Unit
) : AbsListItemAdapterDelegate<List<T>, Any, FiveImagesAttachmentDelegate.Holder<T>>() {

    /**
     * Built once from the constructor context and reused for every row this delegate inflates.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Only the size is checked, not the element type, so any five-element list matches; a list
        // of four or six falls through to other delegates.
        return item is List<*> && item.size == 5
    }


    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        // Inflating with attachToRoot false lets RecyclerView add the view itself; the same
        // callback reaches every holder.
        return Holder(
            inflater.inflate(
                R.layout.publication_item_images_five,
                parent,
                false
            ), callback
        )
    }

    /**
     * Runs on every rebind of a recycled holder, so each overlay is set both ways to clear state
     * left by a previous row.
     */
    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Must be assigned before any click, since the listeners read this lateinit property and
        // would throw if it was never set.
        holder.files = item

        // Slot n uses item[n]; for example, a list whose third element is VIDEO shows only
        // ivOverlayThree.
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
        if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) {
            holder.ivOverlayFive.visibility = View.VISIBLE
        } else {
            holder.ivOverlayFive.visibility = View.GONE
        }
        // Binding happens after the overlay visibility is set, and index order matches the slots
        // used by the click listeners.
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
        imageBinder.bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
        imageBinder.bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
        imageBinder.bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
        imageBinder.bind(holder.ivImageFive, imageAttachmentPathExtractor.extractUri(item[4]))
    }

    class Holder<T>(
        itemView: View,
        callback: (
            files: List<T>,
            position: Int
        ) -> Unit
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and kept, so binding does no findViewById calls.
         */
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivImageTwo: ImageView = itemView.findViewById(R.id.ivImageTwo)
        val ivImageThree: ImageView = itemView.findViewById(R.id.ivImageThree)
        val ivImageFour: ImageView = itemView.findViewById(R.id.ivImageFour)
        val ivImageFive: ImageView = itemView.findViewById(R.id.ivImageFive)

        /**
         * Overlay ids are numbered 1 to 5, while the image ids are spelled out.
         */
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        /**
         * Replaced on each bind, so a reused holder reports its newest list, not the one from when
         * the listeners were created.
         */
        lateinit var files : List<T>

        init {
            // Each listener ignores repeated clicks until the delay has passed
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                // Read once when the listener is created; each of the five listeners has its own
                // copy.
                private val delayMs = DEFAULT_DELAY_MS
                // The gate lives inside each listener, so taps on different images are gated
                // separately, and it survives rebinding to another list.
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        // The index is fixed per view; tapping the fourth image always reports 3.
                        callback.invoke(files, 0)

                        // The reset is posted to the view's own message queue, so it runs on the
                        // UI thread that set the flag.
                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }

                        }, delayMs)
                    }
                }
            })


            // Same pattern as the first image, reporting index 1.
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 1)

                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }

                        }, delayMs)
                    }
                }
            })


            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 2)

                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }

                        }, delayMs)
                    }
                }
            })


            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 3)

                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }

                        }, delayMs)
                    }
                }
            })

            // Last slot, reporting index 4, the highest valid position in a five-element list.
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var notClicked = true

                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.invoke(files, 4)

                        view.postDelayed(object : Runnable {
                            override fun run() {
                                notClicked = true
                            }

                        }, delayMs)
                    }
                }
            })

        }

    }

}
