package ru.brivavia.base.pagination.chat

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate

/**
 * Delegate for one item type [I] of a list of [T], for a [DelegationAdapter]'s manager: subclasses
 * decide by the item and bind the item instead of a position.
 */
abstract class AbstractAdapterDelegate<I : T, T, VH : RecyclerView.ViewHolder> : AdapterDelegate<List<Any>>() {

    abstract fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean

    abstract override fun onCreateViewHolder(parent: ViewGroup): VH

    abstract fun onBindViewHolder(holder: VH, item: I, payloads: MutableList<Any>)

    override fun isForViewType(items: List<Any>, position: Int) =
        isForViewType(items[position], items as MutableList<Any>, position)

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) =
        onBindViewHolder(holder as VH, items[position] as I, payloads)
}
