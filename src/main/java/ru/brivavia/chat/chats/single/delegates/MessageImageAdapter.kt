/*
 * Shows a message's image attachments in a RecyclerView, one Fresco view per item. Rows are
 * inflated from a shared layout, and each row's click hands the bound attachment and its position
 * to the optional Callback. Binding reads the attachment's large image URL. A path starting with
 * "/" is loaded from disk with downscaling, and any other value is passed to Fresco as a URI
 * string.
 */
package ru.brivavia.chat.chats.single.delegates

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.request.ImageRequestBuilder

import java.io.File
import java.lang.ref.WeakReference

import ru.brivavia.base.BaseAdapter
import ru.brivavia.publications.Attachment
import ru.team.R

import timber.log.Timber

open class MessageImageAdapter(context: Context, private val callback: Callback?) :
    BaseAdapter<Attachment, MessageImageAdapter.FileHolder>() {
    protected val inflater: LayoutInflater
    protected val context: WeakReference<Context>
    /**
     * Edge length in pixels from the attachment_image_size dimension, truncated from float by
     * toInt. Only the local-file branch uses it, as a square resize target.
     */
    private val imageSize: Int

    init {
        inflater = LayoutInflater.from(context);
        this.context = WeakReference(context)
        imageSize = context.resources.getDimension(R.dimen.attachment_image_size).toInt()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileHolder {
        val view = inflater!!.inflate(R.layout.item_message_attach_image, parent, false)
        val holder = FileHolder(view)
        // The listener is attached once per holder and reads adapterPosition at click time, so
        // after recycling it reports whichever item the holder is bound to now.
        holder!!.itemView.setOnClickListener { v ->
            if (callback != null) {
                val adapterPosition = holder.adapterPosition
                callback!!.onImageClick(items!![adapterPosition]!!, adapterPosition)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: FileHolder, position: Int) {
        val image = items!![position]!!.image
        Timber.i("Image url: " + image!!.urlLarge)
        val urlLarge = image.urlLarge

        // An absolute path means a local file, loaded from disk with resizing
        if (urlLarge!!.startsWith("/")) {
            // ResizeOptions makes Fresco decode the file near imageSize x imageSize instead of at
            // full size, so a large camera photo is not decoded whole for a small tile.
            val imageRequest = ImageRequestBuilder
                .newBuilderWithSource(Uri.fromFile(File(urlLarge)))
                .setResizeOptions(ResizeOptions(imageSize, imageSize))
                .build()

            // Passing the view's current controller as the old one lets Fresco reuse it when the
            // holder is rebound.
            val draweeController =
                (Fresco.newDraweeControllerBuilder().setOldController(holder.sdvPhoto.controller) as PipelineDraweeControllerBuilder)
                    .setImageRequest(imageRequest)
                    .build()

            holder.sdvPhoto.controller = draweeController
        } else {
            Timber.i("Loading here")
            // No ResizeOptions apply on this path, so the image is decoded at whatever size the
            // source serves.
            holder!!.sdvPhoto.setImageURI(urlLarge)
        }
    }

    /**
     * Receives the tapped attachment together with its adapter position.
     */
    interface Callback {
        fun onImageClick(attachment: Attachment, position: Int)
    }

    class FileHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var sdvPhoto: SimpleDraweeView

        init {
            // The cast needs ivImageOne to be a SimpleDraweeView in item_message_attach_image, or
            // a ClassCastException is thrown here.
            sdvPhoto = itemView.findViewById(R.id.ivImageOne) as SimpleDraweeView
        }
    }
}
