/*
 * Adapter delegate that shows each Uri item of a mixed Any list as a row with the file's last path
 * segment and a remove icon. The remove click is wired once when the holder is created, and
 * binding only updates the name text.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.team.R

class AttachedFilesDelegate(context: Context,
                            private val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<Uri, Any, AttachedFilesDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Accepts every Uri in the list, so any other delegate in the same adapter that also accepts
     * Uri would compete for these items.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Uri
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_attach_file, parent, false)
        return Holder(view).apply {
            // The listener reads adapterPosition when the click happens, not when the holder is
            // created. It therefore reports the row's current index after earlier rows are
            // removed, and RecyclerView.NO_POSITION (-1) if the holder is no longer bound.
            ivRemove.onClick {
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: Uri, holder: Holder, payloads: MutableList<Any>) {
        // lastPathSegment is null for a Uri without a path, which leaves the text empty.
        holder.tvFileName.text = item.lastPathSegment
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvFileName: TextView = itemView.findViewById(R.id.tvFileName)
        val ivRemove: ImageView = itemView.findViewById(R.id.ivRemove)
    }
}
