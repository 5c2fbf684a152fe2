/*
 * RecyclerView adapter that forwards view creation, binding and lifecycle callbacks to an
 * AdapterDelegatesManager over the items list. Subclasses fill that manager with delegates through
 * delegatesManager. Items that no delegate accepts get view type 999 and are served by
 * SkipUnknownDelegate.
 */
package ru.brivavia.base

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AdapterDelegatesManager

import ru.brivavia.MainApp
import ru.brivavia.publications.delegates.SkipUnknownDelegate

import timber.log.Timber

open class DelegationAdapter: BaseAdapter<Any, RecyclerView.ViewHolder>() {

    val delegatesManager = AdapterDelegatesManager<List<Any>> ()

    init {
        // Needs MainApp.instance to be set before any adapter is built.
        val app = MainApp.instance.applicationContext
        // Fallback delegate for view types no other delegate can handle
        delegatesManager.addDelegate(999, SkipUnknownDelegate(app))
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(items, position, holder, null)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any?>) {
        // Errors while binding are logged and swallowed. Empty payloads fall back to a full bind
        // with null payloads.
        try {
            if (payloads.isNotEmpty()) {
                delegatesManager.onBindViewHolder(items, position, holder, payloads)
            } else {
                onBindViewHolder(holder, position)
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun getItemViewType(position: Int): Int {
        try {
            return delegatesManager.getItemViewType(items, position)
        } catch (e: Exception) {
            e.printStackTrace()
            return 999
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewRecycled(holder)
    }

    override fun onFailedToRecycleView(holder: RecyclerView.ViewHolder): Boolean {
        return delegatesManager.onFailedToRecycleView(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        delegatesManager.onViewDetachedFromWindow(holder)
    }

}
