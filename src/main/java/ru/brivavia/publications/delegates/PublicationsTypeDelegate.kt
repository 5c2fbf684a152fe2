/*
 * Shows PublicationsType items as rows in a RecyclerView built from adapter delegates. The adapter
 * asks isForViewType whether this delegate owns an item, then creates a Holder and binds the
 * item's text into it. Clicks on any row go to the callback given at construction.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.publications.PublicationsType
import ru.team.R

class PublicationsTypeDelegate(
    val context: Context,
    val callback: (View) -> Unit
) : AbsListItemAdapterDelegate<PublicationsType, Any, PublicationsTypeDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is PublicationsType
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_type, parent, false)
        return Holder(view).apply {
            // The listener is set once per created holder rather than on each bind, so recycled
            // rows keep it. The callback receives the clicked view, not the item.
            itemView.onClick { callback(it!!) }
        }
    }

    override fun onBindViewHolder(item: PublicationsType, holder: Holder, payloads: MutableList<Any>) {
        // The label is the item's toString result.
        holder.tvName.text = item.toString()
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<View>(R.id.tvName) as TextView
    }
}
