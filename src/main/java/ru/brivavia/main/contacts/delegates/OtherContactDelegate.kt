/*
 * Binds contact-list rows for OtherContactModel items inside an adapter-delegate RecyclerView
 * adapter. onCreateViewHolder inflates item_contact and builds a Holder, which wires its click
 * listeners once. onBindViewHolder then stores the row's user in the holder and fills in the
 * online dot, the name layout, the avatar and the follow checkbox. Clicks report back through
 * Callback with the user last bound to that holder, so a row must be bound before it is clicked.
 * Online state is read from the shared OnlineUsersHolder at bind time only, so a row changes only
 * when it is rebound.
 */
package ru.brivavia.main.contacts.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.base.extensions.DrawableUtils
import ru.brivavia.base.extensions.ViewCompatUtils
import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.main.contacts.OtherContactModel
import ru.brivavia.users.User
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.team.R

class OtherContactDelegate(
    context: Context,
    private val colorGenerator: ColorGenerator,
    private val callback: OtherContactDelegate.Callback
) : AbsListItemAdapterDelegate<OtherContactModel, Any, OtherContactDelegate.Holder>() {

    /**
     * Used as both width and height of the initials drawable, so the fallback avatar is square at
     * the minimum photo size.
     */
    private val photoSize: Int = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    private var inflater: LayoutInflater = LayoutInflater.from(context)


    /**
     * Matches by type alone: every OtherContactModel in the list is handled here, whatever its
     * position.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int): Boolean {
        return item is OtherContactModel
    }

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        return Holder(inflater.inflate(R.layout.item_contact, parent, false), callback)
    }

    override fun onBindViewHolder(item: OtherContactModel, holder: Holder, payloads: MutableList<Any>) {
        // Assigned first because the holder's click listeners read user, and a lateinit user that
        // was never set would throw on the first click.
        holder.user = item.user
        val isOnline = OnlineUsersHolder.isOnline(holder.user.id)
        // Both branches set visibility, so a recycled row never keeps the dot from the user it
        // showed before.
        when {
            isOnline -> {
                holder.onlineStatus.visibility = View.VISIBLE
            }
            isOnline.not() -> {
                holder.onlineStatus.visibility = View.GONE
            }
        }

        // Built on every bind from the user's color and initials, then handed to loadAsCircular
        // together with the placeholder resource.
        val drawable = TextDrawable(
            photoSize,
            photoSize,
            colorGenerator.from(holder.user),
            UserNameHelper.getInitials(holder.user.fullName),
            true
        )

        // An empty position shows the name alone on one line; otherwise the name and position go
        // in the two-line layout. Each branch hides the other layout for recycled rows.
        val withoutPosition = holder.user.info.position.isEmpty()

        if (withoutPosition) {
            holder.tvUserNameSingle.visibility = View.VISIBLE
            holder.linearLayoutNameDescription.visibility = View.GONE

            holder.tvUserNameSingle.text = item.user.fullName

        } else if (withoutPosition.not()) {
            holder.tvUserNameSingle.visibility = View.GONE
            holder.linearLayoutNameDescription.visibility = View.VISIBLE


            holder.tvUserName.text = item.user.fullName
            holder.tvDescription.text = item.user.info.position
        }

        ImageLoader.loadAsCircular(
            holder.ivAvatar,
            item.user.avatar?.large,
            R.drawable.bg_members_placeholder,
            drawable
        )

        // Set on each bind, so the checkbox follows the model rather than any earlier tap on a
        // recycled view.
        holder.checkbox.isChecked = item.user.isFollowedByCurrentUser
    }

    interface Callback {
        fun onUserClick(user: User)
        fun onCheckUserClick(user: User, position: Int)
    }

    /**
     * Looks up its views once per inflated row and keeps them for every later bind.
     */
    class Holder(view: View, callback: Callback) : RecyclerView.ViewHolder(view) {

        val userContainer: ViewGroup = view.findViewById(R.id.userContainer)
        val tvUserName: TextView = view.findViewById(R.id.tvUserName)
        val tvUserNameSingle: TextView = view.findViewById(R.id.tvUserNameSingle)
        val tvDescription: TextView = view.findViewById(R.id.tvUserDescription)
        val ivAvatar: ImageView = view.findViewById(R.id.ivAvatar)
        val vgCheckBox: ViewGroup = view.findViewById(R.id.vgCheckBox)
        val checkbox: CheckBox = view.findViewById(ru.brivavia.R.id.checkbox)
        val onlineStatus: ImageView = view.findViewById(R.id.onlineStatus)
        val linearLayoutNameDescription: LinearLayout = view.findViewById(R.id.linearLayoutNameDescription)
        lateinit var user: User


        /**
         * Each listener keeps its own notClicked flag. For example, two taps inside
         * DEFAULT_DELAY_MS call the callback only once, and the flag resets when the posted
         * runnable runs.
         */
        init {
            // Repeated clicks are ignored until the delay has passed
            userContainer.setOnClickListener(object : View.OnClickListener {
                private val DEFAULT_DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                var notClicked: Boolean = true
                override fun onClick(p0: View) {
                    if (notClicked) {
                        notClicked = false
                        callback.onUserClick(user)
                        p0.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }

            })

            vgCheckBox.setOnClickListener(object : View.OnClickListener {
                private val DEFAULT_DELAY_MS = ViewCompatUtils.DEFAULT_DELAY_MS
                var notClicked: Boolean = true
                override fun onClick(p0: View) {
                    if (notClicked) {
                        notClicked = false
                        // Reads the position at click time, which can be RecyclerView.NO_POSITION
                        // while the row is being removed.
                        callback.onCheckUserClick(user, adapterPosition)
                        p0.postDelayed({ notClicked = true }, DEFAULT_DELAY_MS)
                    }
                }

            })

            // Set once per holder: the selector shows the checked icon when isChecked is true and
            // the add icon otherwise.
            checkbox.setButtonDrawable(
                DrawableUtils.makeCheckedSelector(
                    view.context,
                    R.drawable.ic_add_members_checked,
                    R.drawable.ic_participant_add
                )
            )
        }
    }

}
