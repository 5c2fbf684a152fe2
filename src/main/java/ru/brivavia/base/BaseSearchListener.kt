package ru.brivavia.base

import android.os.Handler
import android.os.Looper

import com.search.material.library.MaterialSearchView

import java.lang.ref.WeakReference

/**
 * Query listener for MaterialSearchView and appcompat SearchView. Typing is debounced like
 * [BaseSearchWatcherListener]: one doSearch(query, false) fires delayMs after the last change. A
 * submit cancels the pending search and calls doSearch(query, true) at once.
 */
class BaseSearchListener(listener: SearchEventListener, private val delayMs: Long = BaseSearchWatcherListener.DEFAULT_DELAY_MS) :
    MaterialSearchView.OnQueryTextListener {

    interface SearchEventListener {
        fun doSearch(query: String, isSubmit: Boolean)
    }

    /**
     * Weak, so a pending search doesn't keep the screen alive; if it is collected, the search is
     * dropped.
     */
    private val listener: WeakReference<SearchEventListener> = WeakReference(listener)
    private val handler = Handler(Looper.getMainLooper())

    override fun onQueryTextChange(newText: String?): Boolean {
        handler.removeCallbacksAndMessages(null)
        val query = newText.orEmpty()
        handler.postDelayed({ listener.get()?.doSearch(query, false) }, delayMs)
        return true
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        handler.removeCallbacksAndMessages(null)
        listener.get()?.doSearch(query.orEmpty(), true)
        return true
    }
}
