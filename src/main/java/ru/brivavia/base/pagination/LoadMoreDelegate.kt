/*
 * Supplies the row of a paged list that holds a spinner while the next page loads. The row claims
 * only the Item singleton, builds a full-width frame with a centered spinner, and binds nothing.
 */
package ru.brivavia.base.pagination

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AdapterDelegate
import ru.brivavia.base.extensions.DimensionUtils

/**
 * The progress row at the end of a paged list; [InfiniteScrollListener] adds and removes [Item].
 */
class LoadMoreDelegate : AdapterDelegate<List<Any>>() {

    object Item

    /**
     * This is an identity check, so only the Item object itself gets this row, never another item
     * that merely equals it.
     */
    override fun isForViewType(items: List<Any>, position: Int) = items[position] === Item

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val row = FrameLayout(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // This is 8 dp above and below the spinner, converted to pixels at the device density.
            val padding = DimensionUtils.getDp(8f)
            setPadding(0, padding, 0, padding)
            addView(ProgressBar(parent.context), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        // An anonymous holder is enough, because the row has no views to bind.
        return object : RecyclerView.ViewHolder(row) {}
    }

    /**
     * This is left empty because the row shows no data, so rebinding it changes nothing.
     */
    override fun onBindViewHolder(items: List<Any>, position: Int, holder: RecyclerView.ViewHolder, payloads: MutableList<Any>) {
    }
}
