/*
 * Lists attached file Uris, showing each one's last path segment and letting the user drop it with
 * its remove icon. Each holder gets its click listener once, in onCreateViewHolder; on click it
 * reads the holder's current position, removes that Uri from the shared items list, passes its
 * string form to Callback, then notifies the removal.
 */
package ru.brivavia.chat.chats.files

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.lang.ref.WeakReference
import ru.brivavia.base.BaseAdapter
import ru.team.R

class AttachedFilesAdapter(context: Context, private val callback: Callback) : BaseAdapter<Uri, AttachedFilesAdapter.ImageItemHolder>() {
    protected val inflater: LayoutInflater = LayoutInflater.from(context)
    protected val context: WeakReference<Context> = WeakReference(context)

    interface Callback {
        fun onFileRemoved(path: String)
    }

    class ImageItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ImageItemHolder {
        val itemView = inflater.inflate(R.layout.item_attach_file, viewGroup, false)
        val itemHolder = ImageItemHolder(itemView)
        itemHolder.itemView.findViewById<ImageView>(ru.brivavia.app.R.id.ivRemove).setOnClickListener {
            val position = itemHolder.adapterPosition
            // NO_POSITION means the holder is detached or pending layout, so removeAt would get an
            // invalid index.
            if (position == RecyclerView.NO_POSITION) return@setOnClickListener
            val filePath = items.removeAt(position).toString()
            callback.onFileRemoved(filePath)
            // Runs after the list change, so the RecyclerView's indexes match items again.
            notifyItemRemoved(position)
        }
        return itemHolder
    }

    override fun onBindViewHolder(holder: ImageItemHolder, position: Int) {
        val path = getItem(position)
        holder.itemView.findViewById<TextView>(ru.brivavia.app.R.id.tvFileName).text = path!!.lastPathSegment
    }
}
