/*
 * Debounces text changes into searches. Each change cancels the pending message and posts the new
 * text, so doSearch only sees text that stays unchanged for delayMs. With 750 ms, typing a, ab and
 * abc 200 ms apart gives one doSearch("abc"), 750 ms after the last key.
 */
package ru.brivavia.base

import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher

import java.lang.ref.WeakReference

class BaseSearchWatcherListener(listener: SearchEventListener, private val delayMs: Long = DEFAULT_DELAY_MS) : TextWatcher {

    interface SearchEventListener {
        fun doSearch(query: String)
    }

    /**
     * Held weakly and read by SearchHandler only at delivery, so a pending message doesn't keep
     * the listener alive; if the listener is gone, the search is dropped.
     */
    private val listener: WeakReference<SearchEventListener> = WeakReference(listener)
    private val handler: Handler = SearchHandler(this.listener)

    override fun onTextChanged(newText: CharSequence, start: Int, before: Int, count: Int) {
        handler.removeMessages(SEARCH_CHANGED_CODE)

        handler.sendMessageDelayed(handler.obtainMessage(SEARCH_CHANGED_CODE, newText.toString()), delayMs)
    }

    override fun afterTextChanged(s: Editable) {}

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    class SearchHandler(private val listener: WeakReference<SearchEventListener>) : Handler() {

        override fun handleMessage(msg: Message) {
            val listener = this.listener.get()
            if (listener != null) {
                val query = msg.obj as String
                listener.doSearch(query)
            }
        }
    }

    companion object {

        val DEFAULT_DELAY_MS = 750L

        private val SEARCH_CHANGED_CODE = 100
    }
}
