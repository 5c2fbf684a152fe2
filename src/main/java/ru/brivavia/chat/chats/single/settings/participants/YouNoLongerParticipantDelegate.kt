/*
 * Supplies a RecyclerView adapter delegate for a list row that tells the user they are no longer a
 * participant. It claims only Item objects, and it inflates a fixed layout through an inflater
 * taken once from the given context.
 */
package ru.brivavia.chat.chats.single.settings.participants

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.hannesdorfmann.adapterdelegates4.AbsListItemAdapterDelegate

import ru.team.R

class YouNoLongerParticipantDelegate(context: Context) :
    AbsListItemAdapterDelegate<YouNoLongerParticipantDelegate.Item,
            Any,
            YouNoLongerParticipantDelegate.Holder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun isForViewType(item: Any, items: MutableList<Any>, position: Int)
        = item is Item

    override fun onCreateViewHolder(parent: ViewGroup)
        = Holder(inflater.inflate(R.layout.item_no_longer_participant, parent, false))

    /**
     * Binds nothing: the row shows only what the inflated layout already holds, so every Item
     * looks the same.
     */
    override fun onBindViewHolder(item: Item, holder: Holder, payloads: MutableList<Any>) {

    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    class Item : Any()
}
