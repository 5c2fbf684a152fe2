/*
 * Tracks which adapter items are selected by turning each item into a Long key through transform
 * and keeping the selected keys in a sparse array. select and deselect change one key and refresh
 * only that item's row on the shared adapter, while unselectAll clears every key and refreshes the
 * whole list. Items whose key is NON_SELECTABLE are never stored or reported as selected.
 */
package ru.brivavia.base

import android.util.LongSparseArray

class SelectableItemsManager(
        private val adapter: DelegationAdapter,
        val transform: (Any) -> Long
) {

    companion object {
        const val NON_SELECTABLE: Long = -1L
    }

    /**
     * Holds only true values, since deselect deletes the key instead of storing false.
     */
    private val selectedItemsArray = LongSparseArray<Boolean>()

    fun isSelected(item: Any): Boolean {
        val key = transform(item)
        if (key == NON_SELECTABLE) return false
        return selectedItemsArray.get(key) == true
    }

    /**
     * An empty array gives false.
     */
    fun isSmthSelected() = (0 until selectedItemsArray.size()).any { selectedItemsArray[selectedItemsArray.keyAt(it)] == true }

    fun select(item: Any, notify: Boolean = true) {
        val key = transform(item)
        if (key == NON_SELECTABLE) return
        selectedItemsArray.put(key, true)
        if (notify) {
            // The row is found by key, so a key absent from adapter.items gives -1 and no refresh.
            val position = position(key)
            if (position >= 0) adapter.notifyItemChanged(position)
        }
    }

    fun deselect(item: Any, notify: Boolean = true) {
        val key = transform(item)
        if (key == NON_SELECTABLE) return
        selectedItemsArray.delete(key)
        if (notify) {
            val position = position(key)
            if (position >= 0) adapter.notifyItemChanged(position)
        }
    }

    fun unselectAll(notify: Boolean = true) {
        selectedItemsArray.clear()
        if (notify) adapter.notifyDataSetChanged()
    }

    /**
     * Linear scan calling transform on each item, returning the first matching index.
     */
    private fun position(key: Long): Int {
        for ((index, item) in adapter.items.withIndex()) {
            val itemKey = transform(item)
            if (key == itemKey) return index
        }
        return -1
    }

}
