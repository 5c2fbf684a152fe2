package ru.brivavia.base

import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter over a mutable [items] list; each change notifies only the rows it touches.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    val items: MutableList<T> = ArrayList()

    override fun getItemCount() = items.size

    fun getItem(position: Int): T = items[position]

    fun isEmpty() = items.isEmpty()

    fun add(item: T) = add(item, items.size)

    fun add(item: T, position: Int) {
        items.add(position, item)
        notifyItemInserted(position)
    }

    fun addAll(items: List<T>) = addAll(items, this.items.size)

    fun addAll(items: List<T>, position: Int) {
        this.items.addAll(position, items)
        notifyItemRangeInserted(position, items.size)
    }

    fun replace(item: T, position: Int) {
        items[position] = item
        notifyItemChanged(position)
    }

    /**
     * Rebinds the row with [payload], so its delegate can update part of it without a full bind.
     */
    fun replaceWithPayload(item: T, position: Int, payload: Any) {
        items[position] = item
        notifyItemChanged(position, payload)
    }

    fun replaceAll(items: List<T>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun remove(position: Int) {
        items.removeAt(position)
        notifyItemRemoved(position)
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}
