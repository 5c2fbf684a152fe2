/*
 * Renders Notification items inside a delegate-based list adapter, claiming any item that is a
 * Notification. Each row shows a circular photo with a placeholder, the HTML message as text, and
 * a formatted modification date. Unread rows are tinted grey unless the notification is a
 * private-message type. A row click reports the holder's adapter position to callback, which owns
 * the item lookup.
 */
package ru.brivavia.main.notifications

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
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.data.notifications.NotificationType
import ru.brivavia.notifications.Notification
import ru.brivavia.utils.DateFormatter
import ru.brivavia.utils.fromHtml
import ru.team.R

class NotificationDelegate(
    private val context: Context,
    private val callback: (position: Int) -> Unit
) : AbsListItemAdapterDelegate<Notification, Any, NotificationDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)
    private val dateFormatter = DateFormatter(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Notification
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_notification, parent, false)
        // adapterPosition is read when the click happens rather than captured here, so the
        // callback gets the row's current position after the list shifts.
        return Holder(view).apply { itemView.onClick { callback(adapterPosition) } }
    }

    override fun onBindViewHolder(item: Notification, viewHolder: Holder, payloads: MutableList<Any>) {
        ImageLoader.loadAsCircular(viewHolder.ivPhoto, item.photo?.maxAvailable, R.drawable.bg_members_placeholder)
        // The converted HTML can be null, which the safe call keeps as null; trimming drops
        // surrounding whitespace from the conversion.
        viewHolder.tvMessage.text = item.messageHtml.fromHtml()?.trim()
        viewHolder.tvDate.text = dateFormatter.format(item.modificationDate)
        val isMessageNotification = NotificationType.fromString(item.type) == NotificationType.GOTO_PRIVATEMESSAGE

        // Both branches set the background because holders are recycled. Without the null reset, a
        // grey tint from a previous unread row would remain. A read item and an unread message
        // item are both cleared, while an unread item of another type turns grey.
        if (item.isRead || isMessageNotification)
            viewHolder.itemView.background = null
        else
            viewHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.grey100))
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivPhoto: ImageView = itemView.findViewById(R.id.ivPhoto)
        val tvMessage: TextView = itemView.findViewById(R.id.tvMessage)
        val tvDate: TextView = itemView.findViewById(R.id.tvDate)
    }
}
