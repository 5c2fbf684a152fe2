/*
 * Renders Item entries inside a list of mixed Any items as titles. isForViewType claims only Item
 * instances, onCreateViewHolder inflates the title layout, and onBindViewHolder copies the item's
 * text into the holder's TextView.
 */
package ru.brivavia.common

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.team.R

class SubtitleDelegate(
    context: Context
) : AbsListItemAdapterDelegate<SubtitleDelegate.Item, Any, SubtitleDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Item

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        val view = inflater.inflate(R.layout.item_title, parent, false)
        return Holder(view)
    }

    /**
     * Payloads are ignored, so every bind rewrites the full text.
     */
    override fun onBindViewHolder(title: Item, holder: Holder, payloads: MutableList<Any>) =
        with(holder) {
            tvTitle.text = title.text
        }

    class Item(val text: String)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The cast requires the view with id tvTitle in this layout to be a TextView; otherwise
         * creating the holder throws ClassCastException.
         */
        val tvTitle: TextView = itemView.findViewById<View>(R.id.tvTitle) as TextView
    }
}
