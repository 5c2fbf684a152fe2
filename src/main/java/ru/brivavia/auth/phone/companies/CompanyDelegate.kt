/*
 * Renders CompanyNetwork items as inflated item_company rows inside a list that may mix item
 * types, and shows each item's title. Row taps are reported to the callback by adapter position.
 * Holder looks up the text view once.
 */
package ru.brivavia.auth.phone.companies

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.auth.CompanyNetwork
import ru.team.R

class CompanyDelegate(context : Context, val callback : (position : Int) -> Unit)
    : AbsListItemAdapterDelegate<CompanyNetwork, Any, CompanyDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Claims every CompanyNetwork item in the mixed list and leaves other types to other
     * delegates.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean = item is CompanyNetwork

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val v = inflater.inflate(R.layout.item_company, parent, false)
        return Holder(v).apply {
            // The listener is set once per holder, so it reads adapterPosition at tap time rather
            // than a position captured at bind.
            itemView.onClick {
                callback(adapterPosition)
            }
        }
    }

    override fun onBindViewHolder(item: CompanyNetwork, holder: Holder, payloads: MutableList<Any>) {
        // The title goes into the view named tvAddress; payloads are ignored, so a partial rebind
        // redoes the full bind.
        holder.tvAddress.text = item.title
    }

    class Holder(itemView : View) : RecyclerView.ViewHolder(itemView) {
        val tvAddress: TextView = itemView.findViewById(R.id.tvAddress) as TextView
    }
}
