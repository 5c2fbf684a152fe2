/*
 * Renders UserViewModel rows with an avatar, a name and a checkbox, and keeps the selection in the
 * caller's checkedUsers list. A row click looks the user up in the adapter by position, toggles
 * that user in checkedUsers, tells the callback the new state and asks the adapter to rebind the
 * row. Binding reads checkedUsers by id each time, so the caller's list is the only record of
 * which rows are checked.
 */
package ru.brivavia.group.modify.addparticipant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import org.jetbrains.anko.onClick

import ru.brivavia.base.DelegationAdapter
import ru.brivavia.base.FullNameSpannable
import ru.brivavia.base.extensions.makeCheckedSelector
import ru.brivavia.data.network.ImageLoader
import ru.team.R

class ParticipantDelegate(
    context: Context,
    val checkedUsers: ArrayList<UserViewModel>,
    private val adapter: DelegationAdapter,
    private val callback: Callback
) : AbsListItemAdapterDelegate<UserViewModel, Any, ParticipantDelegate.Holder>() {
    private val inflater = LayoutInflater.from(context)

    /**
     * A user counts as checked when any entry has the same id, so a different instance of the same
     * user still matches.
     */
    private fun isUserChecked(user: UserViewModel) =
        checkedUsers.any { it.id == user.id }

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int) =
        item is UserViewModel

    override fun onCreateViewHolder(parent: ViewGroup): Holder =
        Holder(inflater.inflate(R.layout.item_participant, parent, false)).apply {
            // Toggles the checked state of the clicked user and reports the new state
            itemView.onClick {
                val user = adapter.getItem(adapterPosition) as UserViewModel
                if (isUserChecked(user)) checkedUsers.remove(user) else checkedUsers.add(user)
                callback.onItemClick(user, isUserChecked(user))
                // Passing the user as a payload still leads to onBindViewHolder, which ignores
                // payloads and rebinds the whole row, so the checkbox is refreshed.
                adapter.notifyItemChanged(adapterPosition, user)
            }
        }

    override fun onBindViewHolder(item: UserViewModel, viewHolder: Holder, payloads: MutableList<Any>) {
        ImageLoader.loadAsCircular(viewHolder.ivAvatar, item.avatarUrl, R.drawable.bg_members_placeholder)
        viewHolder.tvName.text = FullNameSpannable.construct(item.name)
        // The check state is recomputed from checkedUsers on every bind rather than kept in the
        // view.
        viewHolder.checkbox.isChecked = isUserChecked(item)
    }


    interface Callback {
        fun onItemClick(userViewModel: UserViewModel, isChecked: Boolean)
    }


    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val ivAvatar: ImageView = view.findViewById(ru.brivavia.app.R.id.ivAvatar)
        val tvName: TextView = view.findViewById(ru.brivavia.app.R.id.tvName)
        /**
         * The checkbox's button is replaced by a checked-state selector built from the two add
         * icons.
         */
        val checkbox: CheckBox = view.findViewById<CheckBox>(ru.brivavia.app.R.id.checkbox).apply {
            val ctx = view.context
            setButtonDrawable(
                ctx.makeCheckedSelector(
                    R.drawable.ic_add_members,
                    R.drawable.ic_participant_add
                )
            )
        }
    }


}
