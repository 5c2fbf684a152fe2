/*
 * Adapter delegate that displays each Attachment item of a mixed Any list as a tappable image
 * tile. A click anywhere on the row reports the holder's current adapter position to the callback.
 * Binding passes a large URL and one shared placeholder drawable to ImageLoader.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.team.R

class ImageAttachmentDelegate(context: Context,
                              private val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<Attachment, Any, ImageAttachmentDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Built once per delegate and reused for every bound row.
     */
    private val placeholder = CollagePlaceholderCreator.create(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Attachment
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_attachment_image, parent, false)
        return Holder(view).apply {
            // The whole row is clickable. adapterPosition is read at click time, so it reflects
            // later insertions or removals.
            itemView.onClick {
                callback(adapterPosition)
            }
        }
    }

    /**
     * When the attachment has neither an image nor a video preview, null is passed as the URL.
     */
    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        // Falls back to the video preview when the attachment has no image
        ImageLoader.loadWithTokenAndDrawable(holder.ivImage, item.image?.urlLarge
                ?: item.videoPreview?.urlLarge, placeholder, null)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
    }
}
