/*
 * Binds a single Announcement into a card of the announcement layout. The inflater is created once
 * from the given context, and each created holder forwards clicks to callback with its adapter
 * position. Each bind fills the title, the image and the unviewed indicator. The delegate claims
 * only Announcement items in a list of Any, so it can share an adapter with other delegates.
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
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.utils.RandomGradient
import ru.team.R

import timber.log.Timber

class AnnouncementDelegate(
        val context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<Announcement, Any, AnnouncementDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Announcement
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_announcement, parent, false)
        return Holder(view).apply {
            // The position is read when the click happens, not when the holder is created, so it
            // follows whichever item the holder currently shows after rebinding.
            itemView.onClick {
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: Announcement, holder: Holder, payloads: MutableList<Any>) {
        with(holder) {
            tvName.text = item.title
            val gradient = RandomGradient.get()
            // A gradient from RandomGradient is fetched on every bind and handed to the loader
            // together with the large image URL.
            ImageLoader.loadDrawable(ivImage, item.largeUrl, gradient)
            Timber.i("Reloading AnnouncementDelegate from MainPublications: ${item.isViewed}")
            // The indicator is shown only while the announcement is unviewed.
            cardViewActiveIndicator.visibility = if (item.isViewed) View.GONE else View.VISIBLE
        }
    }


    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<View>(R.id.tvName) as TextView
        val ivImage = itemView.findViewById<View>(R.id.ivImage) as ImageView
        val cardViewActiveIndicator = itemView.findViewById<View>(R.id.cardViewActiveIndicator) as CardView
    }
}
