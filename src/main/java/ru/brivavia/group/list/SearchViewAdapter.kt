/*
 * Shows groups as search results in a RecyclerView, where each row loads a circular avatar and
 * colours the first case-insensitive match of the current query in its title. replaceAll stores
 * the query and then hands the new list to BaseAdapter. A row click reports the holder's adapter
 * position to the callback.
 */
package ru.brivavia.group.list

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.util.Locale

import org.jetbrains.anko.onClick

import ru.brivavia.base.BaseAdapter
import ru.brivavia.data.network.ImageLoader
import ru.team.R

class SearchViewAdapter(context: Context,
                        val callback: (Int) -> Unit) : BaseAdapter<GroupViewModel, SearchViewAdapter.Holder>() {

    internal var inflater: LayoutInflater = LayoutInflater.from(context)
    private val searchTextColor: Int = ContextCompat.getColor(context, R.color.dark_text_primary)
    private var searchText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view: View = inflater.inflate(R.layout.item_group_search, parent, false)
        // The listener is set once per holder, so it reads adapterPosition at click time rather
        // than a position captured at creation.
        return Holder(view).apply { itemView.onClick { callback(adapterPosition) } }
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item: GroupViewModel = items[position]
        ImageLoader.loadAsCircular(holder.ivAvatar, item.imageUrl, R.drawable.ic_placeholder_group)

        item.title?.let {
            val string = SpannableString(it)
            // For the title "Team Alpha" and the query "alp", index is 5 and the colour span
            // covers characters 5 to 8. With no match, the title is shown uncoloured.
            val index = it.indexOf(searchText, ignoreCase = true)
            if (index > -1) string.setSpan(ForegroundColorSpan(searchTextColor),
                    index, index + searchText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            holder.tvTitle.text = string
            // This returns from onBindViewHolder, so the next line only runs for a null title and
            // clears the text.
            return
        }

        holder.tvTitle.text = item.title
    }

    fun replaceAll(searchText: String, items: List<GroupViewModel>) {
        // Stored lowercased; onBindViewHolder matches it ignoring case.
        this.searchText = searchText.toLowerCase(Locale.ROOT)
        // The query is set before the list is swapped, so rows bound from the new list use it.
        replaceAll(items)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvTitle: TextView = view.findViewById(ru.brivavia.app.R.id.tvTitle)
    }
}
