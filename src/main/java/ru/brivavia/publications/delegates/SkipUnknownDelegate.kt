/*
 * Acts as a catch-all delegate that claims every item and shows it as a placeholder row with
 * nothing bound.
 */
package ru.brivavia.publications.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.team.R

/**
 * Делегат пропускает все неизвестные объекты списка.
 */
class SkipUnknownDelegate(val context: Context) : AbsListItemAdapterDelegate<Any, Any, SkipUnknownDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val view = inflater.inflate(R.layout.item_unknown, parent, false)
        return Holder(view)
    }

    /**
     * Since this accepts any item, it works as a fallback only if the more specific delegates are
     * checked before it. The delegates manager picks the first delegate that accepts an item, in
     * the order they were added.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = true

    override fun onBindViewHolder(item: Any, holder: Holder, payloads: MutableList<Any>) {
        // ничего не делаем
    }

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
