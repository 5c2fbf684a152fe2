/*
 * Renders FOLDER-type Doc items as rows that show only the folder title, and reports row clicks to
 * the callback by adapter position.
 */
package ru.brivavia.group.docs.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.files.Doc
import ru.brivavia.files.DocumentType
import ru.team.R

class GroupFolderDelegate(
    context: Context,
    private val callback: (position: Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupFolderDelegate.Holder>(){

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only Doc items whose documentType is FOLDER match, so the file and wiki delegates can take
     * the rest of the same list.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Doc
                &&((item.documentType == DocumentType.FOLDER))
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_group_doc_folder, parent, false)).apply {
            // The position is looked up at click time, so it follows moves in the list;
            // NO_POSITION may be passed during a pending layout.
            itemView.onClick { callback.invoke(adapterPosition) }
        }
    }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        // This assumes every FOLDER doc carries a folder; the non-null assertion throws
        // NullPointerException if it does not.
        holder.tvDocName.text = item.folder!!.title
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvDocName: TextView = itemView.findViewById(R.id.tvDocName)
    }
}
