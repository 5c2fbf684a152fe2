/*
 * Renders TopMenuItem entries as RecyclerView rows through the adapter-delegates library and
 * reports row clicks back to the owner. onCreateViewHolder inflates the row and attaches one click
 * listener per holder. onBindViewHolder fills that holder from the item: label, icon, visibility
 * of the label and bar, and the bar's tint. The callback receives only a position, so the owner
 * looks the item up in its own list.
 */
package ru.brivavia.main.post.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.onClick

import ru.team.R

class TopMenuDelegate(
        val context: Context,
        val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<TopMenuItem, Any, TopMenuDelegate.Holder>() {

    /**
     * Created once from the constructor context and reused for every holder this delegate
     * inflates.
     */
    private var inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: List<Any>, position: Int): Boolean {
        // Selects the rows this delegate handles: only TopMenuItem instances in the shared Any
        // list, leaving other types to other delegates.
        return item is TopMenuItem
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val v = inflater.inflate(R.layout.item_menu_edit_post, parent, false)
        val holder = Holder(v)
        holder.itemView.onClick {
            // adapterPosition is read when the click happens, not when the holder is created, so
            // it follows the row after inserts or moves.
            callback(holder.adapterPosition)
        }
        return holder
    }

    override fun onBindViewHolder(item: TopMenuItem, holder: Holder, payloads: MutableList<Any>) {
        // item.text may be a literal String or an Int, which setText treats as a string resource
        // id.
        if (item.text is String)
            holder.tvName.text = item.text
        else if (item.text is Int)
            holder.tvName.setText(item.text)
        holder.ivIcon.setImageResource(item.icon)
        // Inactive items hide both the label and the bottom bar, so only active entries show their
        // name and color strip.
        if (item.isActive) {
            holder.tvName.visibility = View.VISIBLE
            holder.bottomBar.visibility = View.VISIBLE
        } else {
            holder.tvName.visibility = View.GONE
            holder.bottomBar.visibility = View.GONE
        }

        // The background is fetched and tinted again on every bind, so a recycled holder takes the
        // new item's color.
        val wrapped = DrawableCompat.wrap(ContextCompat.getDrawable(holder.itemView.context, R.drawable.background_big_button)!!)
        DrawableCompat.setTint(wrapped, ContextCompat.getColor(context, item.color))
        holder.bottomBar.backgroundDrawable = wrapped
    }

    /**
     * Looks up the row's child views once per holder, so binds do not repeat findViewById.
     */
    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName = itemView.findViewById<View>(R.id.buttonNewPostText) as TextView
        val ivIcon = itemView.findViewById<View>(R.id.buttonNewPostIcon) as ImageView
        val bottomBar = itemView.findViewById<View>(R.id.buttonNewPostView)
        val buttonNewPost = itemView.findViewById<View>(R.id.buttonNewPost) as RelativeLayout
    }

}
