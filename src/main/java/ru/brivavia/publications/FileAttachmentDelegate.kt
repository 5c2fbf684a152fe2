/*
 * Adapter delegate that shows Attachment items from a mixed-type list as file rows with a name and
 * a readable size. A tap on the row or on its delete icon passes the holder's adapter position to
 * the matching constructor callback. In edit mode the row loses its padding and the delete icon
 * becomes visible.
 */
package ru.brivavia.publications

import android.content.Context
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.find
import org.jetbrains.anko.onClick
import ru.team.R

class FileAttachmentDelegate constructor(
    val context: Context,
    private val callback: (Int) -> Unit,
    val isFromEditActivity: Boolean = false,
    private val deleteCallback: ((Int) -> Unit)? = null
) : AbsListItemAdapterDelegate<Attachment, Any, FileAttachmentDelegate.Holder>() {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAttachmentName = itemView.find<TextView>(R.id.tvAttachmentName)
        val tvFormatAndSize = itemView.find<TextView>(R.id.tvFormatAndSize)
        val llGround = itemView.find<LinearLayout>(R.id.llGround)
        val ivDelete = itemView.find<ImageView>(R.id.ivDelete)
    }

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Attachment

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_attachment_file, parent, false)
        return Holder(view).apply {
            // The position is read when the tap happens, not when the row is bound, so it stays
            // correct after items move. It can be RecyclerView.NO_POSITION (-1) for a detached
            // holder, and callers receive that value as it is.
            itemView.onClick { callback(adapterPosition) }
            // Without a deleteCallback, a tap on the icon does nothing.
            ivDelete.onClick { deleteCallback?.invoke(adapterPosition) }
        }
    }

    override fun onBindViewHolder(item: Attachment, holder: Holder, payloads: MutableList<Any>) {
        holder.tvAttachmentName.text = item.name
        holder.tvFormatAndSize.text = Formatter.formatFileSize(context, item.size)
        // Only edit mode changes padding and visibility. Recycled holders still stay consistent,
        // because isFromEditActivity is fixed for the delegate and so is the same for every
        // holder.
        if (isFromEditActivity) {
            holder.llGround.setPadding(0, 0, 0, 0)
            holder.ivDelete.visibility = View.VISIBLE
        }
    }
}
