/*
 * Renders RewardForSend items for an adapter-delegates RecyclerView adapter, marking the one whose
 * id equals selectedBadgeId and showing how many are still available. Clicks are throttled per
 * holder and report the adapter position through callback. selectedBadgeId is only read here, so a
 * new selection appears only after it is set from outside and the items are rebound.
 */
package ru.brivavia.profile.user.badge

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.image

import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.rewards.RewardForSend
import ru.brivavia.utils.ThemeManager
import ru.team.R

class GiveThanksRewardsDelegate(
        context: Context,
        internal val callback: (Int) -> Unit)
    : AbsListItemAdapterDelegate<RewardForSend, Any, GiveThanksRewardsDelegate.Holder>() {

    private var inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * -1 means nothing is selected, as long as no reward has id -1.
     */
    internal var selectedBadgeId: Long = -1

    private val imageAmountWide = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount_wide)
    private val imageAmount = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount)

    override fun isForViewType(item: Any, items: List<Any>, position: Int) = item is RewardForSend

    override fun onCreateViewHolder(parent: ViewGroup) = Holder(inflater.inflate(R.layout.item_give_thanks_reward, parent, false)).apply {
        // Ignores repeated clicks until the delay has passed
        itemView.setOnClickListener(object : View.OnClickListener {
            private val DEFAULT_DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
            // Each holder gets its own listener, so the throttle applies per item view, not across
            // the list.
            private var notClicked = true

            override fun onClick(view: View) {
                if (notClicked) {
                    notClicked = false
                    // adapterPosition can be RecyclerView.NO_POSITION (-1) if the item was
                    // removed, and it is passed on unfiltered.
                    callback(adapterPosition)
                    // Clicks are re-enabled after DEFAULT_DELAY_MS through the view's message
                    // queue.
                    view.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                }
            }
        })
    }

    override fun onBindViewHolder(item: RewardForSend, holder: Holder, payloads: MutableList<Any>) {
        // Both branches set visibility and colour because holders are recycled, so a stale
        // checkmark would otherwise stay on an unselected reward.
        if (item.id == selectedBadgeId) {
            holder.ivAwardChecked.visibility = View.VISIBLE
            holder.tvBadgeTitle.changeTextColor(ThemeManager.getAccentColor())
        } else {
            holder.ivAwardChecked.visibility = View.GONE
            holder.tvBadgeTitle.changeTextColor(R.color.text_secondary_dark)
        }

        ImageLoader.loadAsCircular(holder.ivAward, item.largeIcon, R.drawable.im_group_placeholder)

        with(item.availableAmount) {
            when {
                0 == this -> {
                    holder.ivAwardAmount.visibility = View.GONE
                    holder.tvAmount.visibility = View.GONE
                }
                // Counts above 9 or below 1 need room for two or more characters and get the wide
                // background, e.g. 12 takes the wide image, 5 the narrow one, and 0 hides both
                // views in the branch above.
                1 > this || 9 < this -> {
                    holder.ivAwardAmount.image = imageAmountWide
                    holder.showAmount(item)
                }
                else -> {
                    holder.ivAwardAmount.image = imageAmount
                    holder.showAmount(item)
                }
            }
        }
        holder.tvBadgeTitle.text = item.title
    }

    /**
     * color is a color resource id resolved against the view's context, not an ARGB value.
     */
    private fun TextView.changeTextColor(color: Int) {
        setTextColor(ContextCompat.getColor(context, color))
    }

    private fun Holder.showAmount(item: RewardForSend) {
        // Visibility is set again because a recycled holder may have been hidden by the
        // zero-amount branch.
        tvAmount.visibility = View.VISIBLE
        ivAwardAmount.visibility = View.VISIBLE
        tvAmount.text = item.availableAmount.toString()
    }

    class Holder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivAwardAmount: ImageView = itemView.findViewById(R.id.ivAwardAmount)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
        val ivAward: ImageView = itemView.findViewById(R.id.ivAward)
        val tvBadgeTitle: TextView = itemView.findViewById(R.id.tvBadgeTitle)
        val ivAwardChecked: ImageView = itemView.findViewById(R.id.ivAwardChecked)
    }
}
