/*
 * Shows each String item as a square grid cell with an image loaded through ImageLoader and a
 * checkbox, and tracks which items the user has selected. A tap on a cell reads the checkbox, adds
 * the item to selectedPhotos or removes it, flips the checkbox, then reports the new count through
 * callback. Binding sets the checkbox from selectedPhotos, so a recycled cell shows its own item's
 * state. The square size comes from the screen width divided by the column count and is applied
 * once per holder.
 */
package ru.brivavia.publications.publication.photo

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.extensions.DisplayUtils
import ru.brivavia.data.network.ImageLoader
import ru.team.R

class AttachPhotoDelegate(
        context: Context,
        countColumns: Int,
        private val adapter: DelegationAdapter,
        private val callback: (selectedCount: Int) -> Unit
) : AbsListItemAdapterDelegate<String, Any, AttachPhotoDelegate.Holder>() {
    private var inflater = LayoutInflater.from(context)
    // Each cell is square, sized to fill one column of the screen width
    private var size = DisplayUtils.getScreenWidth(context) / countColumns

    /**
     * Selected items in tap order. An item is added only when its box was unchecked, so it is not
     * added twice.
     */
    internal val selectedPhotos = arrayListOf<String>()

    /**
     * Every String item uses this delegate. Items of other types go to other delegates.
     */
    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean =
            item is String

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val itemView = inflater.inflate(R.layout.item_attach_photo, parent, false)
        return Holder(itemView, size).also { holder ->
            holder.itemView.onClick {
                // The checkbox decides whether to add or remove. This stays correct because
                // onBindViewHolder keeps the checkbox in step with selectedPhotos.
                val isChecked = holder.cbCheckIcon.isChecked
                // The position is read when the click happens, not when the holder is created, so
                // the item matches the cell's current place in the list.
                val photo = adapter.getItem(holder.adapterPosition) as String
                when (isChecked) {
                    true -> selectedPhotos.remove(photo)
                    false -> selectedPhotos.add(photo)
                }
                holder.cbCheckIcon.isChecked = !isChecked
                // Reports the size after the change. For example, with two items selected, tapping
                // a third reports 3.
                callback(selectedPhotos.size)
            }
        }
    }

    override fun onBindViewHolder(item: String, holder: Holder, payloads: MutableList<Any>) {
        ImageLoader.load(holder.ivImage, item)
        // A recycled holder may still show the previous item's check, so it is reset here.
        holder.cbCheckIcon.isChecked = selectedPhotos.contains(item)
    }

    class Holder(itemView: View, size: Int) : RecyclerView.ViewHolder(itemView) {

        val ivImage = itemView.findViewById<View>(R.id.ivImage) as ImageView
        val cbCheckIcon = itemView.findViewById<View>(R.id.cbCheckIcon) as CheckBox

        init {
            invalidateViewSize(itemView, size)
        }

        /**
         * Overrides the layout's own width and height with the computed square size.
         */
        private fun invalidateViewSize(view: View, size: Int) {
            val params = view.layoutParams
            params.height = size
            params.width = size
            view.layoutParams = params
            view.requestLayout()
        }
    }


}
