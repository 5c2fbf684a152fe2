/*
 * Shows a followed user as a swipeable row in a RecyclerView that holds mixed item types, and
 * claims only FollowingContactModel items. Binding sets an online dot from OnlineUsersHolder and
 * picks a one-line name or a name-plus-position layout. It gives the row's SwipeLayout to a shared
 * SwipeLayoutManager and loads a circular avatar with an initials placeholder. Each Holder sets up
 * three click listeners that pass the bound user to Callback, so binding must set user before any
 * tap.
 */
package ru.brivavia.main.contacts.delegates

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.brivavia.chat.people.OnlineUsersHolder
import ru.brivavia.chat.people.TextDrawable
import ru.brivavia.data.network.ImageLoader
import ru.brivavia.main.contacts.FollowingContactModel
import ru.brivavia.users.User
import ru.brivavia.base.extensions.DEFAULT_DELAY_MS
import ru.brivavia.utils.SwipeLayoutManager
import ru.brivavia.utils.helpers.ColorGenerator
import ru.brivavia.utils.helpers.UserNameHelper
import ru.rambler.libs.swipe_layout.SwipeLayout
import ru.team.R

class FollowingContactDelegate(
        context: Context,
        private val colorGenerator: ColorGenerator,
        private val callback: Callback
) : AbsListItemAdapterDelegate<FollowingContactModel, Any, FollowingContactDelegate.Holder>() {

    private val photoSize = context.resources.getDimensionPixelSize(R.dimen.user_photo_size_min)
    private val inflater = LayoutInflater.from(context)
    /**
     * Every holder this delegate creates shares this one manager, which is built with the pixel
     * width of the delete area.
     */
    private val swipeLayoutManager = SwipeLayoutManager(context.resources.getDimensionPixelSize(R.dimen.contacts_item_delete_width))

    /**
     * Other delegates in the same adapter handle every item that is not a FollowingContactModel.
     */
    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) = item is FollowingContactModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return Holder(inflater.inflate(R.layout.item_following_contact, parent, false),
                swipeLayoutManager, callback)
    }

    override fun onBindViewHolder(item: FollowingContactModel, holder: Holder, payloads: MutableList<Any>) {
        // The click listeners set up in init read this field, so they act on whichever user is
        // currently bound to the recycled view.
        holder.user = item.user

        val onlineStatus = holder.user.let { OnlineUsersHolder.isOnline(it.id) }
        if (onlineStatus) {
            holder.onlineStatus.visibility = View.VISIBLE
        } else if (!onlineStatus) {
            holder.onlineStatus.visibility = View.GONE
        }
        // The placeholder is a photoSize-pixel square with the user's initials on a colour chosen
        // per user.
        val placeholder = TextDrawable(photoSize, photoSize, holder.user.let { colorGenerator.from(it) }, UserNameHelper.getInitials(holder.user.fullName), true)
        // An empty position shows only the single-name view, and any other value shows the
        // two-line view. The unused view is hidden each time, so a recycled row never keeps the
        // previous user's layout.
        if (item.user.info.position.isEmpty()) {

            holder.tvUserNameSingle.visibility = View.VISIBLE
            holder.linearLayoutNameDescription.visibility = View.GONE

            holder.tvUserNameSingle.text = item.user.fullName

        } else if (item.user.info.position.isNotEmpty()) {

            holder.tvUserNameSingle.visibility = View.GONE
            holder.linearLayoutNameDescription.visibility = View.VISIBLE

            holder.tvUserName.text = item.user.fullName
            holder.tvDescription.text = item.user.info.position

        }

        // The manager gets the row and its user on every bind, since a recycled row may now show a
        // different user.
        swipeLayoutManager.bindSwipeLayout(holder.swipeLayout, item.user)
        holder.tvUserName.text = item.user.fullName
        // avatar may be null, and then a null URL is passed to the loader along with both
        // placeholders.
        val imageUrl = item.user.avatar?.large
        ImageLoader.loadAsCircular(holder.ivAvatar, imageUrl, R.drawable.bg_members_placeholder, placeholder)
    }

    class Holder(itemView: View,
                 swipeLayoutManager: SwipeLayoutManager,
                 callback: Callback
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Reading user before the first onBindViewHolder throws, so no click may arrive before
         * binding.
         */
        lateinit var user: User

        val swipeLayout: SwipeLayout = itemView.findViewById(R.id.swipeLayout)
        val userContainer: ViewGroup = itemView.findViewById(R.id.userContainer)
        val tvUserName: TextView = itemView.findViewById(R.id.tvUserName)
        val tvDescription: TextView = itemView.findViewById(R.id.tvUserDescription)
        val tvUserNameSingle: TextView = itemView.findViewById(R.id.tvUserNameSingle)
        val ivAvatar: ImageView = itemView.findViewById(R.id.ivAvatar)
        val ivWrite: ImageView = itemView.findViewById(R.id.ivWrite)
        val ivDelete: ImageView = itemView.findViewById(R.id.ivDelete)
        val onlineStatus: ImageView = itemView.findViewById(R.id.onlineStatus)
        val linearLayoutNameDescription: LinearLayout = itemView.findViewById(R.id.linearLayoutNameDescription)


        init {
            // Each listener ignores repeated clicks until DEFAULT_DELAY_MS has passed
            userContainer.setOnClickListener(object : View.OnClickListener {
                // Each listener has its own flag, so a recent tap on one button does not block the
                // other two.
                private var notClicked = true

                override fun onClick(view: View) {

                    if(notClicked) {
                        notClicked = false

                        callback.onUserClick(user)

                        // The flag is reset on the view's queue after the delay, so two quick taps
                        // within DEFAULT_DELAY_MS fire the callback only once.
                        view.postDelayed({notClicked = true}, DEFAULT_DELAY_MS)
                    } }

            })

            ivDelete.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(view: View) {

                    if(notClicked) {
                        notClicked = false

                        // The user is removed from the swipe manager before the callback is
                        // notified.
                        swipeLayoutManager.remove(user)
                        // adapterPosition is read at click time, so the callback gets the row's
                        // current position.
                        callback.onFollowingUserDeleteClick(user, adapterPosition)

                        view.postDelayed({notClicked = true}, DEFAULT_DELAY_MS)
                    } }

            })
            ivWrite.setOnClickListener(object : View.OnClickListener {
                private var notClicked = true

                override fun onClick(view: View) {

                    if(notClicked) {
                        notClicked = false

                        callback.onWriteUserClick(user)

                        view.postDelayed({notClicked = true}, DEFAULT_DELAY_MS)
                    } }

            })

        }
    }

    /**
     * Only the delete action also passes the row's adapter position.
     */
    interface Callback {
        fun onUserClick(user: User)
        fun onWriteUserClick(user: User)
        fun onFollowingUserDeleteClick(user: User, position: Int)
    }
}
