/*
 * Binds EmailCategory items into list rows for a delegating RecyclerView adapter. Each row shows
 * the category title and an icon picked from the item's active flag. A tap on a row is passed to
 * the Callback as the holder's adapter position, leaving the change of state and the redraw to the
 * callback.
 */
package ru.brivavia.main.settings.email

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.MainApp
import ru.team.R

class EmailSettingsDelegate(context: Context, private val callback: Callback) :
    AbsListItemAdapterDelegate<EmailCategory, Any, EmailSettingsDelegate.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        // Takes every EmailCategory item in the list; other item types are left to other
        // delegates.
        return item is EmailCategory
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_notifications_block, parent, false))
        // The listener is set once per holder and reads adapterPosition at click time, so it stays
        // right after the holder is recycled for another row; while a row is being removed it can
        // be RecyclerView.NO_POSITION.
        holder.itemView.onClick {
            callback.onItemClick(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: EmailCategory, viewHolder: Holder, payloads: List<Any>) {
        // An Int title is used as a string resource id; any other type is cast to String, so a
        // title that is neither throws ClassCastException.
        if (item.title is Int) {
            viewHolder.tvTitle.setText(item.title)
        } else {
            viewHolder.tvTitle.text = item.title as String
        }
        // The icon is picked from isActive alone and loaded through the application context rather
        // than the row's context.
        if (item.isActive) {
            viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(
                    MainApp.getInstance(),
                    R.drawable.notifications_off))
        } else {
            viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(
                    MainApp.getInstance(),
                    R.drawable.notifications_active))
        }
    }

    interface Callback {
        fun onItemClick(adapterPosition: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(ru.brivavia.app.R.id.tvTitle)
        val ivDismissed: ImageView = view.findViewById(ru.brivavia.app.R.id.ivDismissed)
    }
}
