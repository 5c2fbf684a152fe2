/*
 * Renders poll answer options in a RecyclerView through the adapter-delegates library. Each Option
 * item is bound to a row that shows its text, a percentage and a progress bar. Vote counts and
 * selection state are not held here; they are read from the PollOptionsManager on every bind, so
 * the adapter must be refreshed after that manager changes. A tap on a row passes the holder's
 * adapter position to the callback, which then drives the vote change.
 */
package ru.brivavia.publications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.base.extensions.setDrawableLeft
import ru.team.R

class PollOptionDelegate(
    val context: Context,
    private val selectManager: PollOptionsManager,
    private val callback: (optionPositionInAdapter: Int) -> Unit
) : AbsListItemAdapterDelegate<PollOptionDelegate.Option, Any, PollOptionDelegate.Holder>() {

    private var inflater = LayoutInflater.from(context)
    /**
     * Loaded once and shared by every bound row as the mark on the selected option.
     */
    private val checkAnswerDrawable = ContextCompat.getDrawable(context, R.drawable.ic_poll_act)

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvAnswer: TextView = itemView.findViewById(R.id.tvAnswer)
        val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        val tvPercent: TextView = itemView.findViewById(R.id.tvPercent)
    }

    /**
     * optionIndex is the position in the manager's options list, used both to look up vote counts
     * and as the selection key.
     */
    class Option(
        val text: String,
        val optionIndex: Int
    )

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is Option
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        val holder = Holder(inflater.inflate(R.layout.item_poll_option, parent, false))
        val delayMs = DEFAULT_DELAY_MS
        // Each holder gets its own listener, so the click lock applies to one row and not to the
        // whole list.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            // ignores further clicks until delayMs has passed
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // The position is read at click time rather than bind time, so it stays
                    // correct after items move.
                    callback(holder.adapterPosition)
                    view.postDelayed({ notClicked = true }, delayMs)
                }
            }
        })
        return holder
    }

    override fun onBindViewHolder(item: Option, holder: Holder, payloads: MutableList<Any>) {
        with(holder) {
            tvAnswer.text = item.text
            // The percent is relative to the option with the most votes, so that option shows 100
            // whenever it has any votes.
            val percent = selectManager.getProgress(item)
            tvPercent.text = context.getString(R.string.publications_poll_percent, percent)
            tvPercent.setDrawableLeft(if (selectManager.isSelected(item)) checkAnswerDrawable else null)
            progressBar.progress = percent
        }

    }
}
