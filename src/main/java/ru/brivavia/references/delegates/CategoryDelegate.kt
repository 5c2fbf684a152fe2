/*
 * Shows each Category as a titled row that holds its own nested list of resources. Each holder
 * gets a fresh DelegationAdapter with a ResourceDelegate and a vertical LinearLayoutManager when
 * it is created. Binding refills that nested adapter and sets the title. A click on a nested row
 * sends its position to the holder, which looks the item up in its own adapter and passes it to
 * Callback.onResourceClick.
 */
package ru.brivavia.references.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.files.Category
import ru.brivavia.files.Resource
import ru.team.R

class CategoryDelegate(
    private val context: Context,
    private val callback: Callback
) : AbsListItemAdapterDelegate<Category, Any, CategoryDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Category
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder = Holder(
        inflater.inflate(R.layout.item_references_category, parent, false),
        DelegationAdapter(),
        callback
    ).also { holder ->
        with(holder.rvResources) {
            layoutManager = LinearLayoutManager(this@CategoryDelegate.context)
            adapter = holder.adapter
        }
    }

    override fun onBindViewHolder(item: Category, viewHolder: Holder, payloads: MutableList<Any>) {
        with (viewHolder.adapter) {
            val newResources = item.resources
            // The nested list is cleared and refilled only when the counts differ or some new
            // resource is missing from the current items. Rebinding a holder with an equal set of
            // resources leaves its adapter as it is.
            if (items.size != newResources.size || !items.containsAll(item.resources)) {
                clear()
                addAll(newResources)
            }
        }

        with (viewHolder) {
            tvTitle.text = item.title
        }
    }

    class Holder(
        view: View,
        val adapter: DelegationAdapter,
        private val callback: Callback
    ) : RecyclerView.ViewHolder(view) {
        val tvTitle: TextView = view.findViewById(R.id.tvTitle)
        val rvResources: RecyclerView = view.findViewById(R.id.rvResources)

        /**
         * Registered once per holder, so the position the lambda receives indexes this holder's
         * nested adapter, not the outer list.
         */
        init {
            adapter.delegatesManager.addDelegate(
                ResourceDelegate(
                    view.context
                ) { position ->
                    callback.onResourceClick(adapter.getItem(position) as Resource)
                }
            )
        }
    }

    interface Callback {
        fun onResourceClick(resource: Resource)
    }
}
