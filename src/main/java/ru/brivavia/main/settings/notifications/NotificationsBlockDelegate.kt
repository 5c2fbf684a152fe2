/*
 * Binds NotificationCategory rows for a list adapter and holds the set of blocked category ids
 * that decides each row's icon. The screen fills blockedArray after loading, and a tap is reported
 * through Callback. The screen then calls performAction and asks the adapter to redraw that row,
 * so onBindViewHolder picks up the new state.
 */
package ru.brivavia.main.settings.notifications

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

class NotificationsBlockDelegate(context: Context, val callback: Callback)
	: AbsListItemAdapterDelegate<NotificationCategory, Any, NotificationsBlockDelegate.Holder>() {

	/**
	 * Ids of blocked categories. The screen replaces the whole set after loading, and
	 * performAction changes it in place.
	 */
	var blockedArray: MutableSet<String> = LinkedHashSet()

	private val inflater: LayoutInflater = LayoutInflater.from(context)

	private fun isBlocked(item: NotificationCategory): Boolean {
		// indexOf gives -1 when the id is absent, so this is a membership test by scanning the
		// set.
		return blockedArray.indexOf(item.id) != -1
	}

	// Toggles the category between blocked and active
	fun performAction(item: NotificationCategory) {
		// With {"a"}, toggling "a" leaves an empty set, and toggling "b" gives {"a", "b"}.
		if (isBlocked(item)) {
			blockedArray.remove(item.id)
		} else {
			blockedArray.add(item.id)
		}
	}

	override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
		return item is NotificationCategory
	}

	override fun onCreateViewHolder(parent: ViewGroup): Holder {
		val holder = Holder(inflater.inflate(R.layout.item_notifications_block, parent, false))

		holder.itemView.onClick {
			// The position is read when the click happens, not when the holder is made, so a
			// recycled holder reports its current row.
			callback.onItemClick(holder.adapterPosition)
		}

		return holder
	}

	override fun onBindViewHolder(item: NotificationCategory, viewHolder: Holder, payloads: MutableList<Any>) {
		viewHolder.tvTitle.setText(item.resourceName)

		// Only the icon depends on the blocked state; the title always comes from the category's
		// string resource.
		if (isBlocked(item)) {
			viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(MainApp.getInstance(), R.drawable.notifications_off))
		} else {
			viewHolder.ivDismissed.setImageDrawable(ContextCompat.getDrawable(MainApp.getInstance(), R.drawable.notifications_active))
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
