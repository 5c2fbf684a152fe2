/*
 * Turns CountryCode items into rows of item_countries_codes that show the code and the name, and
 * reports taps to callback as the holder's adapter position. Each created holder gets its own
 * click gate, which drops further taps on that row until ViewCompatUtils.DEFAULT_DELAY_MS has
 * passed.
 */
package ru.brivavia.auth.phone.countries

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.auth.CountryCode
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.team.R

class CountryCodeDelegate(
        context: Context,
        val callback: (Int) -> Unit
) : AbsListItemAdapterDelegate<CountryCode, Any, CountryCodeDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    /**
     * Claims only CountryCode items, so the adapter renders any other item type with another
     * delegate.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is CountryCode

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_countries_codes, parent, false))

        // debounce
        var itemClicked = true

        val delay = ViewCompatUtils.DEFAULT_DELAY_MS
        holder.itemView.setOnClickListener {
            if (itemClicked) {
                itemClicked = false
                // The position is read when the tap happens, not when the row is bound, so it
                // follows moves in the list after binding.
                callback(holder.adapterPosition)
                // The gate reopens after the delay, so a second tap that lands inside that window
                // is ignored.
                holder.itemView.postDelayed({ itemClicked = true }, delay)
            }
        }

        return holder
    }

    override fun onBindViewHolder(item: CountryCode, holder: Holder, payloads: MutableList<Any>) {
        holder.tvCode.text = item.code
        holder.tvTitle.text = item.name
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvCode: TextView = itemView.findViewById<View>(R.id.tvCode) as TextView
        val tvTitle: TextView = itemView.findViewById<View>(R.id.tvTitle) as TextView
    }
}
