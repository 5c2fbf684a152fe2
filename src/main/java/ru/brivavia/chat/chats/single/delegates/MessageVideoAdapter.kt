/*
 * Shows a message's video attachments as preview images, reusing the image-attachment row layout
 * with a play-style overlay. Each bind loads the attachment's video preview URL through
 * ImageLoader, with a placeholder drawable shown until it arrives. A row click passes the
 * attachment to MessageBindHelper's Callback rather than to this class's own Callback interface.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.graphics.drawable.LayerDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import java.lang.ref.WeakReference

import ru.brivavia.base.BaseAdapter
import ru.brivavia.publications.images.CollagePlaceholderCreator
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.publications.Attachment
import ru.team.R

import timber.log.Timber

open class MessageVideoAdapter(
    context: Context,
    private val callback: MessageBindHelper.Callback?
) : BaseAdapter<Attachment, MessageVideoAdapter.FileHolder>() {
    protected val inflater: LayoutInflater
    protected val context: WeakReference<Context>
    private val imageSize: Int
    /**
     * Created once in init, so every row is passed the same LayerDrawable instance.
     */
    private val placeholder: LayerDrawable

    init {
        inflater = LayoutInflater.from(context)
        this.context = WeakReference(context)
        imageSize = context.resources.getDimension(R.dimen.attachment_image_size).toInt()
        placeholder = CollagePlaceholderCreator.create(context)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val view = inflater!!.inflate(
            R.layout.item_message_attach_image,
            parent,
            false
        )
        val holder = FileHolder(view)
        holder!!.itemView.setOnClickListener { v ->
            if (callback != null) {
                val adapterPosition = holder.adapterPosition
                // Only the attachment is reported here, without the position that the image
                // adapter's callback receives.
                callback!!.onAttachedFileClick(items!![adapterPosition]!!)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val preview = items!![position]!!.videoPreview
        val previewUrl = preview!!.urlLarge
        Timber.i("Image url: %s", preview!!.urlLarge)
        // Visibility is set on each bind because holders are recycled.
        holder.ivOverlay.visibility = View.VISIBLE

        // Loads previewUrl into the drawee with the shared placeholder; imageSize plays no part in
        // this call.
        ImageLoader.loadWithTokenAndDrawable(holder.sdvPhoto, previewUrl, placeholder, null)
    }

    interface Callback {
        fun onImageClick(attachment: Attachment, position: Int)
    }

    class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var sdvPhoto: SimpleDraweeView
        var ivOverlay: ImageView

        init {
            // Both views are looked up once per holder, so the layout must contain ivImageOne and
            // ivOverlay.
            sdvPhoto = itemView.findViewById(R.id.ivImageOne)
            ivOverlay = itemView.findViewById(R.id.ivOverlay)
        }
    }
}
