/*
 * Binds Event items into rows of a RecyclerView adapter that picks a delegate by item type. An
 * item belongs to this delegate only when it is an Event. Each holder's row is inflated once and
 * its text is refilled on every bind. A tap on the row's content layout reports the row's adapter
 * position through the callback.
 */
package ru.brivavia.event.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import org.jetbrains.anko.onClick
import ru.brivavia.events.Event
import ru.team.R

class EventDelegate(context: Context, private val callback: (Int) -> Unit) : AbsListItemAdapterDelegate<Event, Any, EventDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Event
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_event, parent, false)
        // The listener is attached once per holder and reads adapterPosition at tap time, so after
        // the holder is recycled the callback still gets the row it currently shows.
        return Holder(view).also { holder ->
            holder.linearLayoutContent.onClick {
                callback(holder.adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: Event, holder: Holder, payloads: MutableList<Any>) {
        holder.tvTitle.text = item.title
        holder.tvPlace.text = item.place
        holder.tvDate.text = item.completedDate

    }


    /**
     * Looks up the four views once per holder, so binding only has to set text.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvPlace = itemView.findViewById<View>(R.id.tvPlace) as TextView
        val tvDate = itemView.findViewById<View>(R.id.tvDate) as TextView
        val tvTitle = itemView.findViewById<View>(R.id.tvTitle) as TextView
        val linearLayoutContent = itemView.findViewById<View>(R.id.linearLayoutContent) as LinearLayout
    }

}
