/*
 * Shows user search results as rows with a circular avatar and the full name, colouring the first
 * part of the name that matches the query. replaceAll stores the query before replacing the items,
 * and onBindViewHolder uses that stored query for each bind. A row tap passes the holder's adapter
 * position to callback.
 */
package ru.brivavia.main.contacts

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
import ru.brivavia.users.User
import ru.team.R

class ContactsSearchViewAdapter(context: Context, private val callback: (Int) -> Unit) :
    BaseAdapter<User, ContactsSearchViewAdapter.Holder>() {

    internal var inflater: LayoutInflater = LayoutInflater.from(context)
    private val searchTextColor = ContextCompat.getColor(context, R.color.dark_text_primary)
    private var searchText = ""

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(inflater.inflate(R.layout.item_contact_search, parent, false)).apply {
            itemView.onClick {
                callback(adapterPosition)
            }
        }
    }

    /**
     * Example: name "Anna Petrova" with query "pet" gives index 5, so characters 5 up to 8 get
     * searchTextColor. A name without the query is shown with no colour span.
     */
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val user = items[position]
        ImageLoader.loadAsCircular(holder.ivAvatar, user.avatar?.thumbX2, R.drawable.bg_members_placeholder)
        val fullName = user.fullName
        val span = SpannableString(fullName)
        // The match ignores case. The index is taken in the original name, for the query's length.
        val index = fullName.indexOf(searchText, ignoreCase = true)
        if (index > -1) {
            span.setSpan(ForegroundColorSpan(searchTextColor), index, index + searchText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        holder.tvName.text = span
    }

    /**
     * The lowercase copy does not change which names match, since the lookup already ignores case.
     */
    fun replaceAll(searchText: String, items: List<User>) {
        this.searchText = searchText.toLowerCase(Locale.ROOT)
        replaceAll(items)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
    }
}
