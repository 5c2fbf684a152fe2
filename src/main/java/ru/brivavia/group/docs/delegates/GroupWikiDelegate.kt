/*
 * Renders WIKI-type Doc items as rows that show the wiki name, and forwards row clicks to the
 * callback as adapter positions.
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

class GroupWikiDelegate(
                context: Context,
                private val callback: (position: Int) -> Unit) :
    AbsListItemAdapterDelegate<Doc, Any, GroupWikiDelegate.Holder>(){

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Only WIKI documents match; FILE and FOLDER documents in the same list go to their own
     * delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Doc
                &&((item.documentType == DocumentType.WIKI))
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_group_doc_wiki, parent, false)).apply {
            // The listener is set once per created holder and reads adapterPosition on each click,
            // so reused rows report their current position.
            itemView.onClick {
                callback.invoke(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: Doc, holder: Holder, payloads: MutableList<Any>) {
        val wiki = item.wiki
        // A null wiki leaves the text view showing whatever the holder displayed before.
        wiki?.let { holder.tvWikiName.text = wiki.name }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWikiName: TextView = itemView.findViewById(R.id.tvWikiName)
    }
}
