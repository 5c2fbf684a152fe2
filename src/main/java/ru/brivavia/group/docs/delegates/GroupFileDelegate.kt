/*
 * Renders FILE-type Doc items in a RecyclerView list whose items are typed Any, alongside
 * delegates that take the other document types. The adapter calls isForViewType to pick this
 * delegate. onCreateViewHolder inflates the row and wires clicks, and onBindViewHolder fills in
 * the name, the format-and-size text and an icon from the Doc's attached file.
 */
package ru.brivavia.group.docs.delegates

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.brivavia.publications.Attachment
import ru.team.R

class GroupFileDelegate(
            val context: Context,
            private val callback: (position: Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupFileDelegate.Holder>(){

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Doc
                &&((item.documentType == DocumentType.FILE))
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_group_doc_file, parent, false)).apply {
            // adapterPosition is read when the click happens, not when the holder is created, so
            // the callback gets the row's current position after the list shifts; it can be
            // RecyclerView.NO_POSITION while a layout is pending.
            itemView.onClick { callback.invoke(adapterPosition) }
        }
    }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        val file = item.file
        // A Doc with no file leaves the holder's views as they were from any earlier binding.
        if(file != null){
            holder.tvFileName.text = file.name
            holder.tvFormatAndSize.text = context.getString(R.string.publications_format_and_size,file.type, Formatter.formatFileSize(context, file.size))
            bindImage(file, holder)
        }
    }

    private fun bindImage(file: Attachment, holder: Holder){
        // This is a case-sensitive substring test: a type of "application/pdf" picks the PDF icon,
        // while "PDF" or "docx" gets the generic attachment icon.
        val image: Drawable? = if (file.type.contains("pdf")) {
            ContextCompat.getDrawable(context, R.drawable.ic_doc_pdf)
        } else {
            ContextCompat.getDrawable(context, R.drawable.ic_feed_attachment)
        }
        // The chosen drawable is passed along with the small preview URL, which is null when the
        // file has no image.
        ImageLoader.loadWithTokenAndDrawable(holder.ivFileImage, file.image?.urlSmall, image,null)
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        val tvFormatAndSize: TextView = itemView.findViewById(R.id.tvFormatAndSize)
        val ivFileImage: ImageView = itemView.findViewById(R.id.ivFileImage)
    }
}
