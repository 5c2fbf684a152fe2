/*
 * Remembers, by item hash code, whether a list row's SwipeLayout was swiped open, so that recycled
 * rows show the right state when rebound. bindSwipeLayout installs a listener that marks the item
 * open when the clamp is reached while moving left and closed when a swipe starts from a negative
 * offset. It then applies the stored state to the layout. remove clears an item's flag.
 */
package ru.brivavia.utils

import android.util.SparseBooleanArray
import ru.rambler.libs.swipe_layout.SwipeLayout
import timber.log.Timber

class SwipeLayoutManager(private val expandedItemOffset: Int) {

    /**
     * Keyed by hashCode, so items with equal hash codes share one flag.
     */
    private val expandedItemsArray = SparseBooleanArray()

    fun bindSwipeLayout(swipeLayout: SwipeLayout, item: Any) {
        swipeLayout.setOnSwipeListener(object : SwipeLayout.OnSwipeListener {
            override fun onRightStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean) {
                Timber.d("onRightStickyEdge:: moveToRight = $moveToRight")
            }
            override fun onBeginSwipe(swipeLayout: SwipeLayout?, moveToRight: Boolean) {
                if (swipeLayout?.offset?:0 < 0) {
                    Timber.d("onBeginSwipe:: moveToRight = $moveToRight")
                    Timber.d("onBeginSwipe:: set item ${item.hashCode()} to false")
                    expandedItemsArray.put(item.hashCode(), false)
                }
            }
            override fun onLeftStickyEdge(swipeLayout: SwipeLayout?, moveToRight: Boolean) {
                Timber.d("onLeftStickyEdge:: moveToRight = $moveToRight")
            }
            override fun onSwipeClampReached(swipeLayout: SwipeLayout?, moveToRight: Boolean) {
                Timber.d("onSwipeClampReached:: moveToRight = $moveToRight")
                if (!moveToRight) {
                    Timber.d("onSwipeClampReached:: set item ${item.hashCode()} to true")
                    expandedItemsArray.put(item.hashCode(), true)
                }
            }
        })

        val isExpanded = expandedItemsArray.get(item.hashCode(), false)
        // A recycled view with a negative offset whose item is not expanded is reset, while an
        // expanded item is pinned at -expandedItemOffset.
        if (swipeLayout.offset < 0 && !isExpanded) {
            Timber.d("reset item ${item.hashCode()}")
            swipeLayout.reset()
        } else
            if (isExpanded) {
                Timber.d("expand item ${item.hashCode()}")
                swipeLayout.offset = -expandedItemOffset
            }
    }

    fun remove(item: Any) {
        expandedItemsArray.put(item.hashCode(), false)
    }
}
