package ru.brivavia.base.pagination

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ru.brivavia.base.DelegationAdapter

/**
 * Calls [action] with the number of loaded items once the list is scrolled to within
 * [VISIBLE_THRESHOLD] rows of its end. After that it waits until the list grows (the next page
 * arrived) or [resetState] is called, so one scroll asks for one page.
 */
class InfiniteScrollListener(
    private val recyclerView: RecyclerView,
    private val adapter: DelegationAdapter,
    private val action: (offset: Int) -> Unit
) : RecyclerView.OnScrollListener() {

    private companion object {
        const val VISIBLE_THRESHOLD = 5
    }

    private var loading = false
    private var loadedCount = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        // The progress row is not a loaded item.
        val count = adapter.itemCount - if (progressIndex() >= 0) 1 else 0
        // Removed rows lower the mark; only a grown list ends the wait for a page.
        if (count < loadedCount) loadedCount = count
        if (loading && count > loadedCount) loading = false
        if (!loading && count > 0 && layoutManager.findLastVisibleItemPosition() + VISIBLE_THRESHOLD >= count) {
            loading = true
            loadedCount = count
            // Posted, because the action changes the adapter and this may run inside a layout pass.
            this.recyclerView.post { action(count) }
        }
    }

    /** Call when the list is cleared for a reload, so the next scroll starts paging again. */
    fun resetState() {
        loading = false
        loadedCount = 0
    }

    fun showProgressIndicator() {
        if (progressIndex() < 0) adapter.add(LoadMoreDelegate.Item)
    }

    fun hideProgressIndicator() {
        val index = progressIndex()
        if (index >= 0) adapter.remove(index)
    }

    private fun progressIndex() = adapter.items.lastIndexOf(LoadMoreDelegate.Item)
}
