/*
 * Renders a list item of exactly eight attachments as an eight-cell image grid inside a
 * RecyclerView driven by AdapterDelegates. The adapter asks isForViewType to claim such lists, and
 * onCreateViewHolder builds a Holder that looks up the sixteen image views once and wires their
 * click listeners. onBindViewHolder stores the list in the holder, shows or hides each cell's
 * video overlay from the extractor's content type, and hands each extracted URI to the image
 * binder. A tap on a cell reports the current list and that cell's index through the callback.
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
 * The extractor is declared with in T, so an extractor written for any supertype of T can be
 * passed. callback receives the whole eight-item list and the tapped index, from 0 to 7.
 */
class EightImagesAttachmentDelegate<T>(
        context: Context,
        private val imageBinder: ImageBinder,
        private val imageAttachmentPathExtractor: ImageUriExtractor<in T>,
        private val callback: (List<T>, Int) -> Unit
) : AbsListItemAdapterDelegate<List<T>, Any, EightImagesAttachmentDelegate.Holder<T>>() {

    /**
     * Created once per delegate from the given context and reused for every holder.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Claims any List with exactly eight elements, and element types are not checked here. Lists
     * that reach this delegate must therefore hold values the extractor accepts, and a seven- or
     * nine-item list falls through to other delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) =
            item is List<*> && item.size == 8

    /**
     * Inflates without attaching to the parent, since RecyclerView attaches item views itself. The
     * same callback is handed to every holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup) =
            Holder(inflater.inflate(R.layout.publication_item_images_eight, parent, false), callback)

    /**
     * Indexes 0 to 7 directly, relying on isForViewType having admitted only eight-element lists.
     */
    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        // Set first because the click listeners read files at click time, so after a holder is
        // recycled, taps report the newly bound list rather than the old one.
        holder.files = item
        // Inside apply, bind resolves to imageBinder.bind, so each cell's image loading goes
        // through the injected binder.
        imageBinder.apply {
            // Overlay N goes with item[N - 1]. Every overlay is shown or hidden on each bind in
            // this method.
            holder.ivOverlayOne.visibility = if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlayTwo.visibility = if (imageAttachmentPathExtractor.getContentType(item[1]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlayThree.visibility = if (imageAttachmentPathExtractor.getContentType(item[2]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlayFour.visibility = if (imageAttachmentPathExtractor.getContentType(item[3]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlayFive.visibility = if (imageAttachmentPathExtractor.getContentType(item[4]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlaySix.visibility = if (imageAttachmentPathExtractor.getContentType(item[5]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlaySeven.visibility = if (imageAttachmentPathExtractor.getContentType(item[6]) == ContentType.VIDEO) View.VISIBLE else View.GONE
            holder.ivOverlayEight.visibility = if (imageAttachmentPathExtractor.getContentType(item[7]) == ContentType.VIDEO) View.VISIBLE else View.GONE

            // Cell N shows the URI of item[N - 1], matching the overlay order above and the index
            // each cell's click listener passes.
            bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
            bind(holder.ivImageTwo, imageAttachmentPathExtractor.extractUri(item[1]))
            bind(holder.ivImageThree, imageAttachmentPathExtractor.extractUri(item[2]))
            bind(holder.ivImageFour, imageAttachmentPathExtractor.extractUri(item[3]))
            bind(holder.ivImageFive, imageAttachmentPathExtractor.extractUri(item[4]))
            bind(holder.ivImageSix, imageAttachmentPathExtractor.extractUri(item[5]))
            bind(holder.ivImageSeven, imageAttachmentPathExtractor.extractUri(item[6]))
            bind(holder.ivImageEight, imageAttachmentPathExtractor.extractUri(item[7]))
        }
    }

    /**
     * Looks up every cell and overlay view once at creation, so binds do not repeat findViewById.
     */
    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) : RecyclerView.ViewHolder(itemView) {
        /**
         * As a lateinit property, reading it before the first onBindViewHolder throws, so the
         * listeners depend on bind having run.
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

        /**
         * Overlay ids use the digits 1 to 8 while the properties use words, so ivOverlayOne pairs
         * with ivImageOne, and so on.
         */
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)
        val ivOverlayTwo: ImageView = itemView.findViewById(R.id.ivOverlay2)
        val ivOverlayThree: ImageView = itemView.findViewById(R.id.ivOverlay3)
        val ivOverlayFour: ImageView = itemView.findViewById(R.id.ivOverlay4)
        val ivOverlayFive: ImageView = itemView.findViewById(R.id.ivOverlay5)
        val ivOverlaySix: ImageView = itemView.findViewById(R.id.ivOverlay6)
        val ivOverlaySeven: ImageView = itemView.findViewById(R.id.ivOverlay7)
        val ivOverlayEight: ImageView = itemView.findViewById(R.id.ivOverlay8)

        // Each listener ignores further clicks until the delay has passed.
        init {
            // Each cell gets its own listener object with its own state. Taps on two different
            // cells within the delay both fire, and only repeats on the same cell are dropped.
            ivImageOne.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                // true means the next tap is accepted; a tap sets it false and the delayed task
                // sets it back to true.
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 0)
                        // The re-enable runs through the view's message queue after delayMs. For
                        // example, with the delay at D ms, a second tap on this cell less than D
                        // ms after the first does nothing.
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageTwo.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 1)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageThree.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 2)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageFour.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 3)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageFive.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 4)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageSix.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 5)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageSeven.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        callback(files, 6)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
            ivImageEight.setOnClickListener(object : View.OnClickListener {
                private val delayMs = DEFAULT_DELAY_MS
                private var state = true
                override fun onClick(view: View) {
                    if (state) {
                        state = false
                        // The last cell reports index 7, the final valid position in the
                        // eight-item list.
                        callback(files, 7)
                        view.postDelayed({ state = true }, delayMs)
                    }
                }
            })
        }
    }
}
