/*
 * Shows User.Badge items in a RecyclerView list of mixed items, drawing each badge image as a
 * circle with its count over a background that widens for counts above nine. The delegate claims
 * only Badge items and gives each row a click listener that reports its position. It rebinds image
 * and count whenever a row is reused, and loads both count backgrounds once to share across all
 * rows.
 */
package ru.brivavia.profile.user.information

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
import ru.brivavia.users.User
import ru.team.R

class UserRewardsDelegate(
	context: Context,
	private val itemClickListener: ((position: Int) -> Unit)) : AbsListItemAdapterDelegate<User.Badge, Any, UserRewardsDelegate.Holder>() {

	private var inflater: LayoutInflater = LayoutInflater.from(context)
	private val imageAmountWide = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount_wide)
	private val imageAmount = ContextCompat.getDrawable(context, R.drawable.im_profile_award_amount)

	override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean =
		item is User.Badge

	override fun onCreateViewHolder(parent: ViewGroup): Holder {
		// attachToRoot is false because the RecyclerView attaches the row itself.
		val view = inflater.inflate(R.layout.item_user_award, parent, false)

		val holder = Holder(view)

		// Ignores repeated clicks until the delay has passed
		holder.itemView.setOnClickListener(object : View.OnClickListener {
			private val delayMs = ViewCompatUtils.DEFAULT_DELAY_MS
			// This flag belongs to one row: a click clears it and it is set again after delayMs,
			// so a second tap within the delay is dropped.
			private var notClicked = true

			override fun onClick(view: View) {
				if (notClicked) {
					notClicked = false
					// The position is read when the click happens, so it reflects the row's
					// current place in the adapter.
					itemClickListener(holder.adapterPosition)

					view.postDelayed({
						notClicked = true
					}, delayMs)
				}
			}
		})

		return holder
	}

	override fun onBindViewHolder(item: User.Badge, holder: Holder, payloads: MutableList<Any>) {
		ImageLoader.loadAsCircular(holder.ivAward, item.imageUrl, R.drawable.im_group_placeholder)

		// Counts of 10 or more have at least two digits and get the wide background; for example,
		// 12 is wide and 9 is not.
		holder.ivAwardAmount.image = if (item.count > 9) imageAmountWide else imageAmount
		holder.tvAmount.text = item.count.toString()
	}

	class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val ivAward: ImageView = itemView.findViewById(R.id.ivAward)
		val ivAwardAmount: ImageView = itemView.findViewById(R.id.ivAwardAmount)
		val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
	}
}
