/*
 * Renders one row holding a horizontal strip of announcements and announcement groups.
 * StoriesDelegate creates a Holder for each row view, and each Holder owns its own nested
 * DelegationAdapter with AnnouncementDelegate and AnnouncementSourceDelegate registered. Binding
 * passes the Item's two lists to setGroupsData, which sorts unviewed entries first and refreshes
 * the strip. Clicks in the strip are mapped back to the entry and its index in the unsorted list,
 * then sent to Callback.
 */
package ru.brivavia.publications.delegates.announcements

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.network.response.announcements.Announcement
import ru.brivavia.network.response.announcements.AnnouncementSource
import ru.team.R

import timber.log.Timber

class StoriesDelegate(
        context: Context,
        private val callback: Callback
) : AbsListItemAdapterDelegate<StoriesDelegate.Item, Any, StoriesDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Item
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_publication_stories, parent, false)
        return Holder(view, callback)
    }

    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {
        Timber.i("Setting StoriesDelegate from MainPublications")
        holder.setGroupsData(item.announcements, item.sources)
    }

    interface Callback {
        fun onAnnouncementClick(announcement: Announcement, position: Int)
        fun onAnnouncementSourceClick(announcementSource: AnnouncementSource, position: Int)
    }

    /**
     * Either list may be null; setGroupsData treats null as empty.
     */
    class Item(val announcements: List<Announcement>?, val sources: List<AnnouncementSource>?)

    class Holder(itemView: View, callback: Callback) : RecyclerView.ViewHolder(itemView) {
        val rvGroups = itemView.findViewById<View>(R.id.rvGroups) as RecyclerView

        val adapter = DelegationAdapter()
        /**
         * Both fields hold the unsorted lists from the last bind, so click handlers can report
         * positions in the caller's order rather than in the sorted strip.
         */
        private var lastSources: List<AnnouncementSource> = listOf()
        private var lastAnnouncements: List<Announcement> = listOf()

        init {
            with(rvGroups) {
                layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)
                adapter = this@Holder.adapter
            }
            adapter.delegatesManager
                    .addDelegate(AnnouncementDelegate(
                            itemView.context,
                            {
                                // it is the position in the sorted adapter list. The reported
                                // index is found by reference equality in the unsorted list and is
                                // -1 when the entry is not there.
                                val i = adapter.items[it] as Announcement
                                callback.onAnnouncementClick(i, lastAnnouncements.indexOfFirst { a -> a === i })
                            }))
                    .addDelegate(AnnouncementSourceDelegate(
                            itemView.context,
                            {
                                val i = adapter.items[it] as AnnouncementSource
                                callback.onAnnouncementSourceClick(i, lastSources.indexOfFirst { s -> s === i })
                            }))
        }


        internal fun setGroupsData(announcements: List<Announcement>?, sources: List<AnnouncementSource>?) {
            // Announcements come before sources in the combined list.
            val values = ((announcements ?: listOf()) + (sources ?: listOf()))
            lastSources = sources ?: listOf()
            lastAnnouncements = announcements ?: listOf()
            // Unviewed items go first
            val sortedValues = values.sortedBy {
                when (it) {
                    is Announcement -> it.isViewed
                    else -> (it as AnnouncementSource).announcements.all { it.isViewed }
                }
            }
            Timber.i("Replacing all")
            adapter.replaceAll(sortedValues)
            adapter.notifyDataSetChanged()
            // An empty strip is hidden so the row takes no space, and any later bind with entries
            // shows it again.
            when {
                sortedValues.isEmpty() -> {
                    //Hide rv
                    rvGroups.visibility = View.GONE
                }
                !sortedValues.isEmpty() -> {
                    rvGroups.visibility = View.VISIBLE
                }
            }
        }
    }
}
