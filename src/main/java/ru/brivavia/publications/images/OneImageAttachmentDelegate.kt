/*
 * Shows a one-entry attachment list as a single image with an optional video overlay.
 * onCreateViewHolder inflates the layout and wires the throttled click listener once.
 * onBindViewHolder stores the list and loads the image on every bind. A tap passes the bound list
 * and index 0 to the callback.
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
 * Делегат для прикрепленных изображений. Отображает одно изображение.
 */
class OneImageAttachmentDelegate<T>(
    context: Context,
    private val imageBinder: ImageBinder,
    imageAttachmentPathExtractor: ImageUriExtractor<T>,
    private val callback: (List<T>, Int) -> Unit
) :
    AbsListItemAdapterDelegate<List<T>, Any, OneImageAttachmentDelegate.Holder<T>>() {

    private val imageAttachmentPathExtractor: ImageUriExtractor<T>
    private var inflater = LayoutInflater.from(context)

    init {
        this.imageAttachmentPathExtractor = imageAttachmentPathExtractor
    }

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        // Any single-entry list qualifies, because List<*> leaves element types unchecked.
        return item is List<*> && item.size == 1
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder<T> {
        return Holder<T>(
            inflater.inflate(R.layout.publication_item_images_one, parent, false),
            callback
        )
    }

    override fun onBindViewHolder(item: List<T>, holder: Holder<T>, payloads: MutableList<Any>) {
        holder.files = item

        // Visibility is set in both branches so a recycled holder never keeps a video overlay from
        // its previous item.
        if (imageAttachmentPathExtractor.getContentType(item[0]) == ContentType.VIDEO) {
            holder.ivOverlayOne.visibility = View.VISIBLE
        } else {
            holder.ivOverlayOne.visibility = View.GONE
        }
        imageBinder.bind(holder.ivImageOne, imageAttachmentPathExtractor.extractUri(item[0]))
    }

    class Holder<T>(itemView: View, callback: (List<T>, Int) -> Unit) :
        RecyclerView.ViewHolder(itemView) {
        val ivImageOne: ImageView = itemView.findViewById(R.id.ivImageOne)
        val ivOverlayOne: ImageView = itemView.findViewById(R.id.ivOverlay1)

        /**
         * Set on each bind before any tap arrives. A tap before the first bind would throw
         * UninitializedPropertyAccessException.
         */
        lateinit var files: List<T>
        init {

            ivImageOne.setOnClickListener(object : View.OnClickListener {
                private var notClicked: Boolean = true
                override fun onClick(view: View) {
                    if (notClicked) {
                        notClicked = false
                        callback(files, 0)
                        // The flag reset is posted through the tapped view after DEFAULT_DELAY_MS,
                        // so repeated taps in between are ignored.
                        view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }
            })
        }
    }
}
