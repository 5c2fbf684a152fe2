/*
 * Renders License items inside a delegating RecyclerView adapter. It claims only License items,
 * inflates one row showing the title and description, and reports taps to the constructor callback
 * as the row's adapter position read at tap time.
 */
package ru.brivavia.about.licenses

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.team.R

class LicenseDelegate(
    context: Context,
    private val callback: ((position: Int) -> Unit)
) : AbsListItemAdapterDelegate<License, Any, LicenseDelegate.Holder>() {

    private val inflater = LayoutInflater.from(context)

    /**
     * Any item that is not a License is left to the other delegates in the same manager.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is License
    }

    override fun onCreateViewHolder(parent: ViewGroup): LicenseDelegate.Holder {
        val v = inflater.inflate(R.layout.item_license, parent, false)
        val holder = Holder(v)
        // adapterPosition is read inside the listener rather than when it is set, so the callback
        // gets the row's current position even after items shift.
        holder.itemView.onClick { callback(holder.adapterPosition) }
        return holder
    }

    override fun onBindViewHolder(license: License, holder: LicenseDelegate.Holder, payloads: List<Any>) {
        holder.tvText.text = license.text
        holder.tvTitle.text = license.title

        // Each bind sets a new llBase listener, replacing the previous one, so a recycled holder
        // keeps one handler.
        holder.llBase.onClick {
            callback(holder.adapterPosition)
        }
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvTitle: TextView = itemView.findViewById(R.id.tvTitle)
        val tvText: TextView = itemView.findViewById(R.id.tvDescription)
        val llBase: LinearLayout = itemView.findViewById(R.id.llBase)
    }
}
