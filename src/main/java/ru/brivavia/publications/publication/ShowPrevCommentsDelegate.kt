/*
 * Renders one list row that either offers to load earlier comments or shows a spinner while they
 * load, and reports taps to the owner through callback. The row is chosen for any list element of
 * type Item. A tap passes the holder's adapter position to callback. Binding an Item whose
 * isLoading is true switches the row to the spinner and disables it.
 */
package ru.brivavia.publications.publication

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.team.R

/**
 * callback receives the adapter position of the tapped row and is called from the click listener
 * on the main thread.
 */
class ShowPrevCommentsDelegate(context: Context, private val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<ShowPrevCommentsDelegate.Item, Any, ShowPrevCommentsDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is Item

    /**
     * Binding reads only the loading flag, so an Item built without arguments shows the label.
     */
    class Item(val isLoading: Boolean = false)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvShowPrevComments: TextView = itemView.findViewById(R.id.tvShowPrevComments)
        val pbMoreComments: ProgressBar = itemView.findViewById(R.id.pbMoreComments)
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_show_prev_comments, parent, false))

        // Ignores further clicks until the delay has passed
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            private val DEFAULT_DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            // Each holder gets its own listener, so this flag throttles only that row and is not
            // shared between rows.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                    // removed or updates are pending, and it is forwarded unchanged.
                    callback(holder.adapterPosition)
                    // A tap that comes before DEFAULT_DELAY_MS has passed since the last accepted
                    // tap finds notClicked false and is dropped.
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })

        return holder
    }

    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {
        // Exactly one of the label and the spinner is visible, and the row cannot be tapped again
        // while loading.
        holder.itemView.isEnabled = !item.isLoading
        if (item.isLoading) {
            holder.tvShowPrevComments.visibility = View.GONE
            holder.pbMoreComments.visibility = View.VISIBLE
        } else {
            holder.tvShowPrevComments.visibility = View.VISIBLE
            holder.pbMoreComments.visibility = View.GONE
        }
    }
}
