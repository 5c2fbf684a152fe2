/*
 * Shows an attached wiki in the publication list as its name and a short preview of its body, and
 * reports taps to callback as adapter positions. Binding removes one trailing newline from the
 * preview so the text view does not end on an empty line.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.publications.AttachedWikiesShort
import ru.team.R

class WikiDelegate(val context: Context, val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<AttachedWikiesShort, Any, WikiDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is AttachedWikiesShort

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvWikiName: TextView = itemView.findViewById(R.id.tvWikiName)
        val tvWikiPreview: TextView = itemView.findViewById(R.id.tvWikiPreview)
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_publication_wiki, parent, false))
        // The listener is set once per holder and reads adapterPosition when tapped, so recycled
        // holders report their current row.
        holder.itemView.onClick {
            callback(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(wiki: AttachedWikiesShort, holder: Holder, payloads: MutableList<Any>) {
        val text = wiki.bodyShortText
        // Only one final newline is removed, so "Intro\n\n" becomes "Intro\n", and a preview of
        // just "\n" becomes empty.
        if(text.endsWith("\n")) {
            holder.tvWikiPreview.text = text.substring(0, text.length-1)
        } else {
            holder.tvWikiPreview.text = text
        }
        holder.tvWikiName.text = wiki.name
    }
}
