/*
 * Shows a video attachment in the publication list as its large preview image with a play icon,
 * and reports taps to callback as adapter positions. The placeholder is built once per delegate
 * and reused for every bound row.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.team.R
import android.view.View

class VideoAttachmentDelegate(val context: Context, private val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<Attachment, Any, VideoAttachmentDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)
    private val placeholder = CollagePlaceholderCreator.create(context)

    /**
     * Any Attachment matches here, with no check on what it holds.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Attachment

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivImage: ImageView = itemView.findViewById(R.id.ivImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_publication_attachment_video, parent, false))
        // The listener is set once per holder, so it reads the position at tap time rather than
        // capturing a bound item.
        holder.itemView.onClick { callback(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        // url is null when there is no videoPreview or no large URL, and it is passed to the
        // loader as is.
        val url = item.videoPreview?.urlLarge
        // The play-icon bitmap is decoded from resources again on every bind.
        ImageLoader.loadWithTokenAndDrawable(holder.ivImage, url, placeholder, BitmapFactory.decodeResource(context.resources, R.drawable.ic_play_icon))
    }
}
