/*
 * Binds an AnnouncementSource, a group of announcements, into the same card layout used for single
 * announcements, and reports clicks to callback as the adapter position. Title and image come from
 * the group's details when present. The unviewed indicator reflects the whole group rather than
 * one announcement.
 */
package ru.brivavia.publications.delegates.announcements

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.data.network.ImageLoader
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.brivavia.utils.RandomGradient
import ru.team.R

import timber.log.Timber

class AnnouncementSourceDelegate(
        val context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<AnnouncementSource, Any, AnnouncementSourceDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is AnnouncementSource
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_announcement, parent, false)
        return Holder(view).apply {
            itemView.onClick {
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: AnnouncementSource, holder: Holder, payloads: MutableList<Any>) {
        Timber.i("Binding: $item")
        val gradient = RandomGradient.get()
        holder.apply {
            // A null groupDetail leaves the title null.
            tvName.text = item.groupDetail?.title
            // all returns true on an empty list, so a group with no announcements counts as fully
            // viewed and hides the indicator.
            val fullyViewed = item.announcements.all { it.isViewed }
            // When groupDetail or its largeUrl is null, the image falls back to the first
            // announcement's large URL, which requires at least one announcement in the group.
            ImageLoader.loadDrawable(ivImage, item.groupDetail?.largeUrl ?: item.announcements[0].largeUrl, gradient)
            // Example: three announcements with one unviewed give fullyViewed false, so the
            // indicator stays visible.
            cardViewActiveIndicator.visibility = if (fullyViewed) View.GONE else View.VISIBLE
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<View>(R.id.tvName) as TextView
        val ivImage = itemView.findViewById<View>(R.id.ivImage) as ImageView
        val cardViewActiveIndicator = itemView.findViewById<View>(R.id.cardViewActiveIndicator) as CardView
    }
}
